package de.brilaro.c;

public final class R {

    private R() {
        /* do not instantiate */
    }

}
