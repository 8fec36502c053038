/*
 * Stand-in for the Wacom ink SDK (WILL for Android), com.wacom.ink.rasterization.StrokeBrush: how a stroke's
 * points are filled.
 */
package com.wacom.ink.rasterization;

public abstract class StrokeBrush {
}
