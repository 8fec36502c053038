package de.brilaro.acd;

import std.Err;

/**
 * An Err implementation carrying a ACDErrorType
 */
public class ACDErr extends Err<ACDErrorType> {

    public ACDErr(ACDErrorType type, String description) {
        super(type,truncateDescription(description));
    }

    public ACDErr(ACDErrorType type) {
        super(type);
    }

    public ACDErr(ACDErrorType type, Throwable throwable) {
        super(type, throwable);
    }

    public ACDErr(ACDErrorType type, String description, Throwable throwable) {
        super(type, truncateDescription(description), throwable);
    }
    public ACDErr(ACDErrorType type, Err<?> err) {
        super(type, err);
    }

    public ACDErr(ACDErrorType type, String description, Err<?> err) {
        super(type, truncateDescription(description), err);
    }

    /**
     * Descriptions of 1024 characters or more are cut to 1020 plus "...", which is 1023 in total.
     * A null description throws.
     */
    protected static String truncateDescription(String description){
        if(description.length()<1024){
            return description;
        }
        return description.substring(0,1020)+"...";
    }
}
