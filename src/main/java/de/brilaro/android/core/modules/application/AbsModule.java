/*
 * Base IApplicationModule that holds the module id, its dependency list and the manager passed to
 * onApplicationCreate. Every other hook does nothing, except onModuleCreate, which reports
 * initialization complete at once. getContext reads the stored manager, so it only works after
 * onApplicationCreate has run. Subclasses override just the hooks they need.
 */
package de.brilaro.android.core.modules.application;

import android.app.Application;
import android.content.res.Configuration;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.app.ApplicationModuleManager;
import de.brilaro.android.core.app.IActivity;
import de.brilaro.android.core.app.IApplicationModule;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import java.util.ArrayList;
import java.util.List;

/** Base class for application modules with empty default implementations. */
@Deprecated
public class AbsModule implements IApplicationModule
{

    private String                    mId;

    /**
     * Null until onApplicationCreate stores it.
     */
    private ApplicationModuleManager  mApplicationModuleManager;

    /**
     * This is null only when null is passed explicitly as the varargs array; a call with no
     * dependencies gives an empty list.
     */
    private List< ModuleDependency >  mModuleDependencies;

    public AbsModule( String id, ModuleDependency... dependencies )
    {
        if ( dependencies != null )
        {
            // The array is copied in order into a list sized to it.
            mModuleDependencies = new ArrayList< ModuleDependency >( dependencies.length );
            for ( int i = 0, l = dependencies.length; i < l; i++ )
            {
                mModuleDependencies.add( dependencies[i] );
            }
        }

        mId = id;
    }

    @Override
    public String getId()
    {
        return mId;
    }


    @Override
    public List<ModuleDependency> getDependencies()
    {
        // The stored list itself is returned, not a copy, so changes made by callers affect this
        // module.
        return mModuleDependencies;
    }

    /** Stores the module manager on application create.
     *
     * @param app */
    @Override
    public void onApplicationCreate( ApplicationModuleManager app )
    {
        mApplicationModuleManager = app;

    }

    /**
     * Apart from semantics, the default implementation means ModuleLifecycle.SYNCHRONOUS
     * , e.g. calls immediately setInitComplete()
     * @param manager
     */
    @Override
    public ModuleLifecycle onModuleCreate(ApplicationModuleManager manager)
    {
        // Subclasses that do their own setup before calling super.onModuleCreate signal completion
        // only after that setup has finished.
        manager.setInitComplete(this);
        return ModuleLifecycle.SYNCHRONOUS;
    }

    /** Gets the global application context
     *
     * @return Application object */
    public Application getContext()
    {
        // Throws NullPointerException if called before onApplicationCreate has stored the manager.
        return mApplicationModuleManager.getContext();
    }

    public ApplicationModuleManager getModuleManager()
    {
        return mApplicationModuleManager;
    }


    @Override
    public void onModuleReady(ActivityModuleManager manager)
    {
    }

    @Override
    public void onModuleReady(ApplicationModuleManager manager)
    {

    }

    /// default implementations

    @Override
    public int getPriority()
    {
        // Default priority is 0 for every module that does not override it.
        return 0;
    }

    @Override
    public void onActivityRegistered(ApplicationModuleManager manager, IActivity activity)
    {

    }

    @Override
    public void onActivityUnregistered(ApplicationModuleManager manager, IActivity activity)
    {

    }

    @Override
    public void onApplicationConfigurationChanged(ApplicationModuleManager manager, Configuration newConfig)
    {

    }

    @Override
    public void onApplicationCrash(ApplicationModuleManager manager, Thread thread, Throwable throwable)
    {

    }

    @Override
    public void onApplicationLowMemory(ApplicationModuleManager manager)
    {

    }

    @Override
    public void reset(ApplicationModuleManager manager)
    {

    }
}
