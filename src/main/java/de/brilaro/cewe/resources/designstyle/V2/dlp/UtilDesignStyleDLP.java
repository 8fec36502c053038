package de.brilaro.cewe.resources.designstyle.V2.dlp;

public class UtilDesignStyleDLP {
}
