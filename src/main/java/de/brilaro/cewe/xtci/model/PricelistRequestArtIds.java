/*
 * Extends the client request with four repeated elements that narrow a pricelist request to given
 * article ids, input sources, transfer models and discount types. Each list entry is written as
 * its own element, named by the entry value.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

/**
 * Represents a pricelist request limited only for specific products.
 *
 */
@Root(name = "pricelist_request")
public class PricelistRequestArtIds extends ClientRequest {

    @ElementList(order = 11, entry = "art_id")
    private List<InnerElementInt> artIds;

    @ElementList(order = 13, entry = "transfer_model")
    private List<InnerElementInt> transferModels;

    @ElementList(order = 14, entry = "discount_type")
    private List<InnerElementString> discountTypes;

    /**
     * Declared last but given order 12, which numbers it between art_id (11) and transfer_model
     * (13).
     */
    @ElementList(order = 12, entry = "input_source")
    private List<InnerElementInt> inputSources;

    /**
     * All four getters return the stored list itself, so additions through it change the request;
     * a list never set stays null.
     */
    public List<InnerElementInt> getArtIds() {
        return artIds;
    }

    public void setArtIds(List<InnerElementInt> artIds) {
        this.artIds = artIds;
    }

    public List<InnerElementInt> getTransferModels() {
        return transferModels;
    }

    public void setTransferModels(List<InnerElementInt> transferModels) {
        this.transferModels = transferModels;
    }

    public List<InnerElementString> getDiscountTypes() {
        return discountTypes;
    }

    public void setDiscountTypes(List<InnerElementString> discountTypes) {
        this.discountTypes = discountTypes;
    }

    public List<InnerElementInt> getInputSources() {
        return inputSources;
    }

    public void setInputSources(List<InnerElementInt> inputSources) {
        this.inputSources = inputSources;
    }

}
