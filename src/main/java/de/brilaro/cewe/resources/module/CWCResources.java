/*
 * Exposes the resource module's settings, held as entries of a shared TypedMap, through typed
 * getters and setters. getDeclaredFields declares each key with its default, value type and help
 * text. The accessors read and write those entries by key, turning the H2 filesystem enum into its
 * string form and back.
 */
package de.brilaro.cewe.resources.module;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.core.collections.TypedMap;

public class CWCResources extends AbsCWConfigAbstraction
{
   public static final String CWRES_H2FS = "CWRES_H2FS";
   public static final String CWRES_H2TWEAKS = "CWRES_H2TWEAKS";
   public static final String CWRES_PREFETCH = "CWRES_PREFETCH";

   public CWCResources(TypedMap config)
   {
      super(config);
   }

   /**
    * Defaults: the filesystem falls back to the enum's DEFAULT name, prefetch falls back to the
    * string "true", and the tweaks entry has no default (null).
    */
   @Override protected Field[] getDeclaredFields()
   {
      return new Field[]{
         new Field(CWRES_H2FS, CWResourcesFactory.H2Filesystem.DEFAULT.toString(), String.class,
            "The type of the filesystem for H2, which influences performance, features and stability. Allowed values are DEFAULT, zip, split, nio, nioMapped, memFS, memLZF."),
         new Field(CWRES_PREFETCH, Boolean.toString(true), boolean.class,
            "If set to true, the module will init some parameterless databases (e.g. keyaccountgroups or countries) to avoid later laggs or hickups."),
         new Field(CWRES_H2TWEAKS, null, String.class,
            "Some additional parameters to tweak H2. Can make the db unreliable, e.g. LOG=0;CACHE_SIZE=4096;LOCK_MODE=0;UNDO_LOG=0")
      };
   }

   public void setH2Tweaks(String tweak)
   {
      getEntry(CWRES_H2TWEAKS).setValue(tweak);
   }

   public String getH2Tweaks()
   {
      return getEntry(CWRES_H2TWEAKS).getString(null);
   }

   public void setH2Filesystem(CWResourcesFactory.H2Filesystem fs)
   {
      // Stores the enum's string form, which getH2Filesystem parses back with fromString; a null
      // fs throws NullPointerException here.
      getEntry(CWRES_H2FS).setValue(fs.toString());
   }

   public CWResourcesFactory.H2Filesystem getH2Filesystem()
   {
      return CWResourcesFactory.H2Filesystem.fromString(getEntry(CWRES_H2FS).getDerivedValue());
   }

   public void setPrefetch(boolean onOff)
   {
      getEntry(CWRES_PREFETCH).setBoolean(onOff);
   }

   public boolean isPrefetch()
   {
      // The false here is the argument passed to getBoolean, which is separate from the declared
      // field default of "true".
      return getEntry(CWRES_PREFETCH).getBoolean(false);
   }

   @Override public String getAbstractionName()
   {
      return "cwresources";
   }
}
