package de.brilaro.cewe.resources.designstyle.V2.clipart;

public class DecorationDef {
}
