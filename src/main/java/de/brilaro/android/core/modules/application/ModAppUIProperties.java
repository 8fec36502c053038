/*
 * Module that, under its fixed id, only hands the builder to UIProperties.create in its
 * constructor and adds no other behaviour.
 */
package de.brilaro.android.core.modules.application;

import de.brilaro.android.core.ui.UIProperties;

@Deprecated
public class ModAppUIProperties extends AbsModule
{

    public final static String MOD_ID_UIPROPERTIES = ModAppUIProperties.class
                                                           .getName();

    public ModAppUIProperties( UIProperties.Builder builder )
    {
        super( MOD_ID_UIPROPERTIES );
        UIProperties.create( builder );
    }
}
