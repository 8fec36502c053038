package de.brilaro.cewe.resources.designstyle;

import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The background element of a (version 1) design style; its content is not read.
 */
@Root(name = "background")
public class DesignStyleBackground implements Serializable {
}
