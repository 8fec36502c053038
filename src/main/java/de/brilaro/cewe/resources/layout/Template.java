package de.brilaro.cewe.resources.layout;

public class Template {
}
