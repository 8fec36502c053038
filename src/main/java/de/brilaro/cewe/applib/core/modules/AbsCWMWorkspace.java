/*
 * Abstract base for the workspace module: it passes its name and module dependencies to CWModule
 * and leaves subclasses to supply the CWWorkspace for a project type and the ServiceProjects
 * service.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.app.ModuleDependency;

public abstract class AbsCWMWorkspace extends CWModule
         implements ICWMWorkspace {

   /**
    * The ID is the fully qualified name of the ICWMWorkspace interface, not of this class.
    */
   public static final String ID = ICWMWorkspace.class.getName();

   protected AbsCWMWorkspace(String name, ModuleDependency... dependencies) {
      super(name, dependencies);
   }
   @Override
   public abstract CWWorkspace getProjectManagerByType(PhotoworldProjectType pwType);

   public abstract ServiceProjects getServiceWorkspace();

}
