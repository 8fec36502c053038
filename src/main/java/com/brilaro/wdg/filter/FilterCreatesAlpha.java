package com.brilaro.wdg.filter;

/**
 * Marks a filter whose result has transparent pixels.
 */
public interface FilterCreatesAlpha {
}
