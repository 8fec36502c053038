/*
 * Module that wraps one HashMap shared by all users of the instance. Entries put together with an
 * IActivity also register a callback with that activity's ModActLifecycleCallbacks module, and the
 * callback removes the key when the activity is destroyed. Callbacks compare equal by owning map
 * and key, so remove(activity, key) can unregister one by building a new callback for the same
 * key.
 */
package de.brilaro.android.core.modules.application;

import android.app.Activity;

import de.brilaro.android.core.app.IActivity;
import de.brilaro.android.core.modules.ExceptionMissingModule;
import de.brilaro.android.core.modules.activity.ModActLifecycleCallbacks;
import de.brilaro.core.app.ModuleDependency;

import java.util.HashMap;

/** Anwendungsweite Map, deren Einträge optional an den Lebenszyklus einer Activity gebunden werden können. */
@Deprecated
public class ModAppMap extends AbsModule
{
    public final static String     MOD_ID_MAP = ModAppMap.class.getName();

    /**
     * Null keys and values are accepted, as HashMap allows.
     */
    private HashMap< Object, Object > mMap    = new HashMap<Object, Object>();

    public ModAppMap()
    {
        super( MOD_ID_MAP );
    }


    public ModAppMap( String id, ModuleDependency... dependencies )
    {
        super( id, dependencies );
    }

    public void put( Object key, Object value )
    {
        mMap.put( key, value );
    }

    public Object get( Object key )
    {
        return mMap.get( key );
    }

    public Object remove( Object key )
    {
        return mMap.remove( key );
    }

    public boolean containsKey( Object key )
    {
        return mMap.containsKey( key );
    }

    public void clear()
    {
        mMap.clear();
    }

    /** Setzt ein Objekt in die Map, das beim Zerstören der Activity wieder entfernt wird.</br>
     * 
     * @param activity
     * @param key
     * @param value */
    public void put( IActivity activity, Object key, Object value ) throws ExceptionMissingModule
    {
        // The entry is stored before the callbacks module is looked up, so it is already in the
        // map when the lookup runs.
        mMap.put( key, value );
        // set up
        ModActLifecycleCallbacks modActLifecycleCallbacks = getCallbacks( activity );
        modActLifecycleCallbacks.register( new MyActivityLifecycleCallback( key ) );
    }

    public Object remove( IActivity activity, Object key )
    {
        ModActLifecycleCallbacks modActLifecycleCallbacks = getCallbacks( activity );

        // The fresh callback matches the registered one because equals compares the outer instance
        // and the key, not identity.
        modActLifecycleCallbacks.unregister( new MyActivityLifecycleCallback( key ) );

        return mMap.remove( key );
    }

    /**
     * The callbacks module is looked up through the activity passed, so every entry is bound to
     * its own activity.
     */
    private ModActLifecycleCallbacks getCallbacks( IActivity activity )
    {
        return activity.getModuleManager().getModule( ModActLifecycleCallbacks.class );
    }


    /**
     * Each instance is bound to a single key and only reacts to onDestroy.
     */
    private class MyActivityLifecycleCallback implements ModActLifecycleCallbacks.ActivityLifecycleCallback
    {

        private Object mKey;

        public MyActivityLifecycleCallback( Object key )
        {
            super();
            mKey = key;
        }

        @Override
        public void onResume(Activity activity)
        {

        }

        @Override
        public void onPause(Activity activity)
        {

        }

        @Override
        public void onDestroy(Activity activity)
        {
            // The key is removed even if a plain put has replaced its value since it was bound to
            // the activity.
            mMap.remove( mKey );
        }


        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // The hash combines the outer instance and the key with prime 31, consistent with
            // equals; a null key contributes 0.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ( ( mKey == null ) ? 0 : mKey.hashCode() );
            return result;
        }


        @Override
        public boolean equals( Object obj )
        {
            if ( this == obj )
            {
                return true;
            }
            if ( obj == null )
            {
                return false;
            }
            // The exact-class check means a subclass instance never equals this one.
            if ( getClass() != obj.getClass() )
            {
                return false;
            }
            MyActivityLifecycleCallback other = (MyActivityLifecycleCallback) obj;
            if ( !getOuterType().equals( other.getOuterType() ) )
            {
                return false;
            }
            // Two null keys count as equal.
            if ( mKey == null )
            {
                if ( other.mKey != null )
                {
                    return false;
                }
            }
            else if ( !mKey.equals( other.mKey ) )
            {
                return false;
            }
            return true;
        }


        private ModAppMap getOuterType()
        {
            return ModAppMap.this;
        }

    }

}
