/*
 * Two key accounts with the fixed numeric ids 1 and 2, read through getId.
 */
package de.brilaro.cewe.xtci;

/**
 * Key accounts the client uses for test connections.
 */
public enum XTCIKeyaccount {
    DE_MC(1),
    DE_SC_OFS(2);

    private final int id;

    XTCIKeyaccount(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
