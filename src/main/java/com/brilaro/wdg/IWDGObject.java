/*
 * Ties a destroyable resource to the IGraphics that created it.
 */
package com.brilaro.wdg;

/**
 * An object created by and belonging to an {@link IGraphics} implementation, holding resources until destroyed.
 */
public interface IWDGObject extends IDestroyable {
    IGraphics getGraphics();
}
