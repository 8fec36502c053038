package de.brilaro.cewe.resources.designstyle;

import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The template element of a (version 1) design style; its content is not read.
 */
@Root(name = "template")
public class DesignStyleTemplate implements Serializable {
}
