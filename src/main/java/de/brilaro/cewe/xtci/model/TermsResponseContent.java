/*
 * Groups five texts of the terms response, each read from its own child element into a TermsText.
 * The order values fix their sequence in the message: terms and conditions, privacy statement,
 * legal notice, support information, minimum age. A field that is never assigned stays null, so
 * callers check it before reading the text.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "terms_response_content")
public class TermsResponseContent implements java.io.Serializable {

    @Element(name = "terms_and_conditions", order = 1)
    protected TermsText termsAndConditions;

    @Element(name = "privacy_statement", order = 2)
    protected TermsText privacyStatement;

    @Element(name = "legal_notice", order = 3)
    protected TermsText legalNotice;

    @Element(name = "support_information", order = 4)
    protected TermsText supportInformation;

    /**
     * The minimum age arrives as a text like the others, not as a number.
     */
    @Element(name = "minimum_age", order = 5)
    protected TermsText minimumAge;


    public TermsText getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(TermsText termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public TermsText getPrivacyStatement() {
        return privacyStatement;
    }

    public void setPrivacyStatement(TermsText privacyStatement) {
        this.privacyStatement = privacyStatement;
    }

    public TermsText getLegalNotice() {
        return legalNotice;
    }

    public void setLegalNotice(TermsText legalNotice) {
        this.legalNotice = legalNotice;
    }

    public TermsText getSupportInformation() {
        return supportInformation;
    }

    public void setSupportInformation(TermsText supportInformation) {
        this.supportInformation = supportInformation;
    }

    public TermsText getMinimumAge() {
        return minimumAge;
    }

    public void setMinimumAge(TermsText minimumAge) {
        this.minimumAge = minimumAge;
    }

}
