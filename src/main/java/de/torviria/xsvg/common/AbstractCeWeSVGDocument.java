package de.torviria.xsvg.common;

public class AbstractCeWeSVGDocument {
}
