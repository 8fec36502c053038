/*
 * Stand-in for the Wacom ink SDK (WILL for Android), com.wacom.ink.rasterization.SolidColorBrush: fills with
 * the paint's colour.
 */
package com.wacom.ink.rasterization;

public class SolidColorBrush extends StrokeBrush {
}
