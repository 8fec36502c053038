/*
 * Implemented by the main activity, so a context cast to it reaches the module manager.
 */
package de.brilaro.cewe.applib.core;

import de.brilaro.cewe.app.CWModuleManager;

/**
 * The main activity as views see it through their context.
 */
public interface IActivityCewe {
	CWModuleManager getCEWE();
}
