/*
 * Builds the order text model for a postcard project with quantity 1 and supplies its shipping
 * address. convertDocument and produceDocument both add one postage supplement, chosen by
 * getStampArticle from the country of the address in the ARTWORK_ADDRESS area. Both also copy the
 * predefined style id when the model has one. produceDocument takes its pages from
 * PostcardWDYPPM2TxT, while convertDocument only appends area supplements from WDYPPM2OrderTxT.
 */
package de.brilaro.cewe.postcard;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTSupplement;
import de.brilaro.cewe.ordertxt.model.TxtPredefinedProject;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.i18n.CountryCode;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Optional;

public class PostcardOrderTxTModelGenerator implements OrderTxTModelGenerator, PostcardOrderModel{

    /**
     * Postage add-on article ids; the one chosen is ordered as a supplement with quantity 1.
     */
    public static final int NATIONAL_PORTO = 8615;
    public static final int INTERNATIONAL_PORTO = 8616;

    private CWResources resources;
    private CWProject<?> project;
    private Logger logger = LoggerFactory.getLogger(getClass());


    public PostcardOrderTxTModelGenerator(CWResources resources, CWProject<?> project) {
        this.project = project;
        this.resources = resources;
    }


    @Override
    public TxTDocument convertDocument(int quantity) throws EntityNotFoundException, ProjectDocument.ValidationException {
        // Only single copies are supported; any other quantity, including 0, throws.
        if(quantity != 1){
            throw new IllegalArgumentException("quantity not supported " + quantity);
        }
        ProjectDocument document = (ProjectDocument) project.getModel().get();
          TxTDocument txTDocument = new TxTDocument();
        // The document keeps its article id as a string; a non-numeric value throws
        // NumberFormatException.
        txTDocument.setArticleId(Integer.parseInt(document.getArticleId()));
        txTDocument.setQuantity(quantity);
        txTDocument.setTitle(project.getDisplayName());
        // The postage supplement goes in first, then the area supplements are appended to the same
        // list.
        txTDocument.setSupplements(getSupplements(document));
        txTDocument.getSupplements().addAll(WDYPPM2OrderTxT.produceAreaSupplements(document));

        // getPredefinedProject builds a new object on each call, so the checked value and the
        // stored value are separate instances.
        if(getPredefinedProject() != null){
            txTDocument.setPredefinedProject(getPredefinedProject());
        }

        return txTDocument;
    }

	private List<TxTSupplement> getSupplements(ProjectDocument document) throws EntityNotFoundException,
			ProjectDocument.ValidationException {
		// The returned list holds exactly one entry, the postage article for this address.
		List<TxTSupplement> supplements = new ArrayList<>(1);
        Address addr = document
                .getArea(UID.ARTWORK_ADDRESS)
        .getAbstraction(AreaHtmlWithAddress.class).getAddress();
        int stampId = getStampArticle(addr);
        TxTSupplement stampSuppl = new TxTSupplement();
        stampSuppl.setArticleId(stampId);
        stampSuppl.setQuantity(1);
        supplements.add(stampSuppl);

		return supplements;
	}

	/**
	 * Returns null when the model is absent or has no predefined project id; otherwise wraps that
	 * id as the style id.
	 */
	private TxtPredefinedProject getPredefinedProject() {
		Optional<?> project = this.project.getModel();
		if (project.isPresent()) {
			ProjectDocument projectDocument = (ProjectDocument) project.get();
			String predefinedProjectId = projectDocument.getEditorSettings().getPredefinedProjectId();
			if (predefinedProjectId != null) {
				TxtPredefinedProject predefinedProject = new TxtPredefinedProject();
				predefinedProject.setStyleId(predefinedProjectId);
				return predefinedProject;
			}
		}
		return null;
	}

	@Override
    public TxTDocument produceDocument(ProducerContext ctx, int quantity) throws Exception {
        if(quantity != 1){
            throw new IllegalArgumentException("quantity not supported " + quantity);
        }

		ProjectDocument document = (ProjectDocument) project.getModel().get();

        TxTDocument txTDoc = new PostcardWDYPPM2TxT().convert(ctx, quantity);
        // A null supplement list is replaced by a new one; otherwise the stamp supplement is
        // appended.
        if(txTDoc.getSupplements() == null) {
            txTDoc.setSupplements(getSupplements(document));
        }else{
            txTDoc.getSupplements().addAll(getSupplements(document));
        }

        if(getPredefinedProject() != null){
            txTDoc.setPredefinedProject(getPredefinedProject());
        }

        return txTDoc;
    }

    /**
     * Example: with domestic country A and the national add-on, an address in A gives
     * NATIONAL_PORTO. An address in country B, or in A without the national add-on, needs
     * INTERNATIONAL_PORTO and throws if that add-on is missing.
     */
    private int getStampArticle(Address addr) throws EntityNotFoundException {
        if(addr == null){
            throw new RuntimeException("cannot sent to a null address");
        }

        // A missing national add-on only logs a warning; the decision below then always falls
        // through to international.
        boolean hasNationalAddon = resources.getArticleProvider().hasAddon(NATIONAL_PORTO);
        if(!hasNationalAddon){
            logger.warn("no national porto available " + 8615);
        }

        CountryCode domicilePrimary = resources.getArticleProvider().getPrimaryCountry();

        // An unknown ISO code counts as the domestic country, so it gets national postage when
        // that add-on exists.
        CountryCode targetCountry = CountryCode.getByCode(addr.getIsoCountry());
        if(targetCountry == null){
            targetCountry = domicilePrimary;
        }

        boolean nationalSend = hasNationalAddon && domicilePrimary == targetCountry;

        if(nationalSend){
            return NATIONAL_PORTO;
        }

        if(!resources.getArticleProvider().hasAddon(INTERNATIONAL_PORTO)){
            throw new RuntimeException("needs international porto " + INTERNATIONAL_PORTO + " but is not available for " + resources.getArticleProvider().getKeyaccount() + " into country " + addr.getIsoCountry());
        }

        return INTERNATIONAL_PORTO;
    }

	/**
	 * Copies the project address into the order model and turns any remaining nulls into empty
	 * strings; a validation error is rethrown unchecked.
	 */
	@Override
	public de.brilaro.cewe.xtci.model.Address getShippingAddress() {

		Address addr = null;
		try {
			ProjectDocument document = (ProjectDocument) this.project.getModel().get();
			addr = document.getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class).getAddress();

			de.brilaro.cewe.xtci.model.Address shippingAddr = new de.brilaro.cewe.xtci.model.Address();
			// copy address
			shippingAddr.setSalutation(addr.getSalutation());
			shippingAddr.setLayout(addr.getLayout());
			shippingAddr.setCompany(addr.getCompany());

			shippingAddr.setFirstname(addr.getFirstname());
			shippingAddr.setLastname(addr.getLastname());
			shippingAddr.setStreet(addr.getStreet());
			shippingAddr.setCityPart(addr.getCityPart());
			shippingAddr.setZip(addr.getZip());
			shippingAddr.setCity(addr.getCity());
			shippingAddr.setStateProvince(addr.getStateProvince());
			shippingAddr.setCountry(addr.getCountry());
			shippingAddr.setIsoCountry(addr.getIsoCountry());
			shippingAddr.setTitle(addr.getTitle());

			shippingAddr.fillNullWithEmptyStrings();

			return shippingAddr;
		} catch (ProjectDocument.ValidationException e) {
			throw new RuntimeException(e);
		}

	}
}
