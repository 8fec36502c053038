package de.torviria.xsvg.dom;

public class DOMCeWeSVGText {
}
