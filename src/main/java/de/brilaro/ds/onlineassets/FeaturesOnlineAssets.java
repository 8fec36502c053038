/*
 * Lists feature tags, each constant carrying the tag string that getValue returns.
 */
package de.brilaro.ds.onlineassets;

public enum FeaturesOnlineAssets {

    CEWE_BRAND_EXCLUSIVE("feature-cewe-brand-exclusive"), INITIAL_TEXT("feature-initial-text"), MULTICOLOR("feature-multicolor"), TEST_STATUS("feature-test");

    String value;

    FeaturesOnlineAssets(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
