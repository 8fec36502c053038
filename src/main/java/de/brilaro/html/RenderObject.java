/*
 * An empty class with no fields, methods or declared supertype.
 */
package de.brilaro.html;

public class RenderObject {
}
