/*
 * Resolves a design style by identity through the resources module's DLC manager and downloads its
 * dependencies, running the work through UtilDSError so that errors go to its handler and
 * interruption surfaces as InterruptedException.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.dsError.UtilDSError;

public class UtilDesignStyles
 {
  public static void getDesignStyleOrHandleErrors(final Context context, final String identity) throws InterruptedException
   {

    UtilDSError.handleErrorsOrInterrupt(context, () ->
     {
      // The controller and DLC manager are looked up inside the lambda, so failures of these
      // lookups also reach the error handler.
      final DLCManager dlcManager = UIController.getInstance(context).getCEWE().getModule(CWMResources.class).getFactory().getDlcManager();
      UtilDownload.downloadStyleDependencies(dlcManager, dlcManager.getDesignStyle(identity), 4);
     });
   }

  public static void downloadStyleDependencies(final Context context, final String identity)
   {

   }
 }
