/*
 * Extends the editor's menu bar controller for postcards. It adds the address menu bar to the
 * managed views, forwards addresses accepted there to an outer listener together with the project
 * document, and supplies postcard values for the video disclaimer text and video transcoding.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.menubars;

import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.AbsMenuBar;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.MenuBarController;
import de.brilaro.cewe.applib.postcard.R;
import de.brilaro.cewe.postcard.ProjectDocumentPostcard;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.xtci.enums.AddressEnums;

import java.util.Locale;

public class MenuBarControllerPostcard extends MenuBarController
{
   private MenuBarAddress mMenuBarHtmlWithAddress;
   private ListenerOnSetAddress mListenerOnSetAddress;


   public MenuBarControllerPostcard(UIS_Editor screen,
                                    CWProject<ProjectDocumentPostcard> project,
                                    ImageController imageController)
   {
      super(screen, project, imageController);

      // The address bar is added to mAllViews and gets the shared menu bar listener;
      // getMenuBarForHtmlWithAddress returns this same instance.
      mMenuBarHtmlWithAddress = new MenuBarAddress(screen, project);
      mAllViews.add(mMenuBarHtmlWithAddress);
      mMenuBarHtmlWithAddress.setListener(createMenuBarListener());

      mMenuBarHtmlWithAddress.setListenerPostcardAddress(new MenuBarAddress.MenuBarAddressListener()
      {
         @Override
         public void onAddAddress(Address address, Locale locale, AddressEnums.Status status)
         {
            if (mListenerOnSetAddress != null)
            {
               // The document is read from the project model when an address is accepted, not at
               // construction. With no outer listener set, the address is not passed on.
               mListenerOnSetAddress.onSetAddress(project.getModel().get(), address, locale, status);
            }
         }
      });
   }


   @Override
   protected String getVideoQRPublicDisclaimer()
   {
      return getContext().getString(R.string.assetloader_video_visibility_hint);
   }


   @Override
   public void configureTranscoding(PropertiesVideo properties)
   {
      // Videos are always transcoded to at most 640 px per side, with a target bitrate value of
      // 2048 * 1000 = 2,048,000.
      properties.setTranscode(true); // enable transscoding
      properties.setMaxQuadraticSize(640); // use at most 640x640px
      properties.setTargetBitrate(2048 * 1000);
   }


   @Override
   protected AbsMenuBar getMenuBarForHtmlWithAddress()
   {
      return mMenuBarHtmlWithAddress;
   }


   public void setListenerOnSetAddress(ListenerOnSetAddress listener)
   {
      mListenerOnSetAddress = listener;
   }


   /**
    * Receives the project document together with the accepted address, the form locale and the
    * check status of the address.
    */
   public interface ListenerOnSetAddress
   {
      void onSetAddress(ProjectDocument projectDocument, Address address, Locale locale, AddressEnums.Status addressStatus);
   }
}
