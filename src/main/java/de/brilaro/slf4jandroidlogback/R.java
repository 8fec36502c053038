package de.brilaro.slf4jandroidlogback;

public final class R {

    /**
     * Utility class
     */
    private R() {
    }

}
