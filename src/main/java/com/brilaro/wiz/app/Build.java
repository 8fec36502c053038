package com.brilaro.wiz.app;

/**
 * Build constants of this application.
 */
public class Build {
    /**
     * The semantic version name of this build.
     */
    public static final String VERSION_NAME = "0.1.0 Alpha";

}
