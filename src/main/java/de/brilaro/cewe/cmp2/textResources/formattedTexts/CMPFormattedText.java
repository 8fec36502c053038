/*
 * Holds one text taken from the response's "texts" object, chosen by the value of the requested
 * Type. factory captures that type so the parser knows which key to read.
 */
package de.brilaro.cewe.cmp2.textResources.formattedTexts;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

public class CMPFormattedText {

    @Nonnull
    private String text;

    public CMPFormattedText(@Nonnull FormattedTextsEndpoint.Type type, JSONObject json) {
        // For Type.Imprint this reads texts.imprint; any other keys in the texts object are
        // ignored.
        this.text = json.getJSONObject("texts").getString(type.getValue());
    }

    @Nonnull
    public static CMPResponseFactory<CMPFormattedText> factory(@Nonnull FormattedTextsEndpoint.Type type) {
        return json -> new CMPFormattedText(type, new JSONObject(json));
    }

    @Nonnull
    public String getText() {
        return this.text;
    }
}
