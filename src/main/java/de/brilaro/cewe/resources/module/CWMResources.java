/*
 * Module that builds and owns the CWResourcesFactory once the configuration module is available.
 * On create it wraps the configuration map in CWCResources and prepares a "res" cache directory
 * under the configuration's private directory. It then hands that directory to the factory,
 * together with the supplied ResourceDatabase, the chosen H2 filesystem and tweak string, the
 * configuration and the DLCManager, and optionally prefetches. sync and destroy are passed on to
 * the factory only if creation got far enough to assign it. ResourceDatabase is a plain mutable
 * holder of a database's names, hash and sizes.
 */
package de.brilaro.cewe.resources.module;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.app.ModuleDependency;

import java.io.File;

public class CWMResources extends CWModule
{
   /**
    * The fully qualified class name; other modules, such as the XTCI update module, list it in
    * their ModuleDependency to require this one.
    */
   public static final String ID = CWMResources.class.getName();
   private CWCResources config;
   private CWResourcesFactory factory;
   private ResourceDatabase db;
   private DLCManager dlcManager;

   public CWMResources(ResourceDatabase db, DLCManager dlcManager, ModuleDependency... deps)
   {
      // CWMConfiguration is always added to the caller's dependencies because cwModuleCreate looks
      // that module up.
      super(ID, ModuleDependency.mergeVar(deps,
         new ModuleDependency(CWMConfiguration.ID)));

      this.db = db;
      this.dlcManager = dlcManager;
   }

   @Override protected void cwModuleCreate(CWModuleManager moduleManager)
   {
      CWMConfiguration mc = moduleManager.getModule(CWMConfiguration.class);
      config = new CWCResources(mc.getConfiguration());

      try
      {
         File cacheDir = mc.getConfigurationAbstraction().getPrivateDirectory();

         // Only the "res" subdirectory is created here; the private directory itself must already
         // exist.
         if (!cacheDir.exists())
         {
            throw new RuntimeException("cacheDir does not exist: " + cacheDir);
         }
         File resourceCache = new File(cacheDir, "res");

         if (!resourceCache.isDirectory())
         {
            resourceCache.mkdirs();
         }
         // mkdirs reports failure only through its return value, which is ignored above, so
         // existence is checked again afterwards.
         if (!resourceCache.exists())
         {
            throw new RuntimeException("not able to create/access cacheDir: " + resourceCache);
         }
         CWResourcesFactory.H2Filesystem fileSystem = config.getH2Filesystem();
         String tweaks = config.getH2Tweaks();
         // The field is assigned only after the directory checks pass, so on any earlier failure
         // it stays null, which sync, cwModuleDestroy and callers of getFactory then see.
         factory = new CWResourcesFactory(resourceCache, db, fileSystem, tweaks, mc.getConfiguration(), dlcManager);

         if (config.isPrefetch())
         {
            factory.prefetch();
         }
      } catch (Exception e)
      {
         // Every exception from the block, including the RuntimeExceptions thrown above for the
         // directories, is rethrown wrapped with this message.
         throw new RuntimeException("not able to init resource factory", e);
      }
   }

   public void sync()
   {
      if (factory != null)
         factory.sync();
   }

   @Override protected void cwModuleDestroy(CWModuleManager moduleManager)
   {
      if (factory != null)
      {
         factory.destroy();
      }
   }

   public CWResourcesFactory getFactory()
   {
      return factory;
   }

   /**
    * zipName stays null and zippedSize 0 when the shorter constructors are used; the longer ones
    * chain down to the three-argument one and then set their extra field.
    */
   public static class ResourceDatabase
   {
      private String zipName;
      private String databaseName;
      private String originalHash;
      private long originalSize;
      private long zippedSize;

      public ResourceDatabase(String zipName, String databaseName, String originalHash, long originalSize, long zippedSize)
      {
         this(databaseName, originalHash, originalSize, zippedSize);
         this.zipName = zipName;
      }

      public ResourceDatabase(String databaseName, String originalHash, long originalSize, long zippedSize)
      {
         this(databaseName, originalHash, originalSize);
         this.zippedSize = zippedSize;
      }

      public ResourceDatabase(String databaseName, String originalHash, long originalSize)
      {
         this.databaseName = databaseName;
         this.originalHash = originalHash;
         this.originalSize = originalSize;
      }

      public String getZipName()
      {
         return zipName;
      }

      public void setZipName(String zipName)
      {
         this.zipName = zipName;
      }

      public String getDatabaseName()
      {
         return databaseName;
      }

      public void setDatabaseName(String databaseName)
      {
         this.databaseName = databaseName;
      }

      public String getOriginalHash()
      {
         return originalHash;
      }

      public void setOriginalHash(String originalHash)
      {
         this.originalHash = originalHash;
      }

      public long getOriginalSize()
      {
         return originalSize;
      }

      public void setOriginalSize(long originalSize)
      {
         this.originalSize = originalSize;
      }

      public long getZippedSize()
      {
         return zippedSize;
      }

      public void setZippedSize(long zippedSize)
      {
         this.zippedSize = zippedSize;
      }
   }
}
