package de.brilaro.cewe.applib.core.modules.cref;

import de.brilaro.cewe.xtci.CREF;

/**
 * Implementors may provide a CREF object. Returning null marks the provider as failed getting the CREF.
 */
public interface CREFProvider {
  /**
   * Implementations may block, for example by sleeping while they wait for data, so callers should
   * not invoke this on the UI thread.
   */
  public CREF getCREF() throws Exception;
}
