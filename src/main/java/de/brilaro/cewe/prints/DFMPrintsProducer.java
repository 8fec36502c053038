package de.brilaro.cewe.prints;

public class DFMPrintsProducer extends PrintsProducer {

    @Override
    protected boolean isLabMontageAllowed() {
        // Lab montage is switched off for the local DFM production path.
        return false;//no lab montage in local mode
    }
}
