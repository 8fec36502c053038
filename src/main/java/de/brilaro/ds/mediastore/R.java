package de.brilaro.ds.mediastore;

public final class R {

    private R(){
    }

}
