/*
 * Builds a CWClient from fixed constructor arguments. When enableDownloadOfTestContent is true it
 * also sets an alternate API link on the client; otherwise it sets that link to null.
 */
package de.brilaro.cewe.resources.dlp;

import de.brilaro.ds.onlineassets.CWClient;

public class DLCManagerFactory {

    /**
     *
     * @param enableDownloadOfTestContent Activates downloading of demo assets.
     * @return Returns a new instance of CWClient that accesses the demo server.
     */
    public static CWClient createDebugClient(boolean enableDownloadOfTestContent) {

        final CWClient testClient = new CWClient(38, 5001002, "de", 5251);
        String alternateApiLink = enableDownloadOfTestContent ? "http://assets-test.example/web/70000000/dlp/api/" : null;
        testClient.setAlternateAPILink(alternateApiLink);

        return testClient;
    }
}
