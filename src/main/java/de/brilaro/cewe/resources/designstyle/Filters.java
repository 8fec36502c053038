package de.brilaro.cewe.resources.designstyle;

public class Filters {
}
