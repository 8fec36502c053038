/*
 * Validates incoming deep-link URIs and then routes the UI, in two phases that share instance
 * fields. dataParametersValid clears the fields, inspects the scheme and host, and records at most
 * one target: a project download URI, a start-screen page type, or an article id with optional
 * JSON content. For the transfer-complete host it instead installs a UI-state switcher.
 * switchUIStateFromIntentUri must run afterwards, because it reads those fields, logs the matching
 * start action to analytics, and switches to the download screen, the start page or the editor.
 */
package de.brilaro.cewe.cewefotowelt.modules;

import android.net.Uri;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.UIViewGroup;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.analytics.actions.StartAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CeweUriParser;
import de.brilaro.cewe.applib.core.modules.moduriparse.ModUriAdditionalProjectContent;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.task.project_download.UIS_WaitForDownload;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.UtilPhoto;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.json.JSONException;

public class CeweUriParserFotowelt extends CeweUriParser {
   /**
    * Searched in insertion order, so the first entry whose URI name occurs in the path wins when
    * names overlap.
    */
   private List < PageType > mValidStartscreenSubpages = new ArrayList <>();
   private PageType mGotoPageType;
   private final Logger mLogger = Log.getLogger(CeweUriParserFotowelt.class.getName());
   private URI projectUri;
   private ModUriAdditionalProjectContent additionalProjectContent;
   private String articleId;

   public CeweUriParserFotowelt(ServiceActivityEvents<AbsActivityCewe> activity) {
      super(activity);

      mValidStartscreenSubpages.add(PageType.BOOK);
      mValidStartscreenSubpages.add(PageType.CALENDAR);
      mValidStartscreenSubpages.add(PageType.WALL_ART);
      mValidStartscreenSubpages.add(PageType.FOTO);
      mValidStartscreenSubpages.add(PageType.CASES);
      mValidStartscreenSubpages.add(PageType.GIFT);
      mValidStartscreenSubpages.add(PageType.BOOK);
      mValidStartscreenSubpages.add(PageType.INSTANTPRINT);
      mValidStartscreenSubpages.add(PageType.POSTCARD);
   }

   /**
    * Handles the app scheme with host editor. It accepts either zero path segments with a
    * project_android query or exactly one segment with a content query, and fills projectUri, or
    * articleId plus additionalProjectContent.
    */
   private boolean parseHostEditor(final Uri data) {
      List < String > pathSegments = data.getPathSegments();
      if (pathSegments == null) {
         return false;
      }

      if (pathSegments.size() == 0) {
         // rule: {scheme}://editor/?project_android=url
         String project_android = data.getQueryParameter("project_android");
         if (project_android == null) {
            mLogger.debug("unknown query: " + data.getQuery());
            return false;
         }
         try {
            // URI.create throws IllegalArgumentException on a malformed string, which rejects the
            // link.
            URI uri = URI.create(project_android);
            projectUri = uri;
         } catch (IllegalArgumentException ex) {
            mLogger.debug("invalid uri: " + project_android, ex);
            return false;
         }
      } else if (pathSegments.size() == 1) {
         // rule: {scheme}://editor/{article-id}?content={encoded-json}

         String content = data.getQueryParameter("content");
         if (content == null) {
            mLogger.debug("unknown query: " + data.getQuery());
            return false;
         }

         try {
            ModUriAdditionalProjectContent content2 = new ModUriAdditionalProjectContent(content);
            additionalProjectContent = content2;
         } catch (JSONException ex) {
            mLogger.debug("malformed json content: " + content, ex);
            return false;
         }
         // The segment is kept as a string; it is converted to a number only when switching
         // states.
         articleId = pathSegments.get(0);

      } else {
         mLogger.debug("invalid intent-uri: " + data.toString());
         return false;
      }
      return true;
   }

   /**
    * Always returns true. The query flags are read now but acted on only when the stored switcher
    * later runs with the controller.
    */
   private boolean parseHostTransferComplete(final Uri data) {
      final boolean goToPhotoselection = data.getBooleanQueryParameter("go_to_photoselection", false);

      final boolean goToLastUis = data.getBooleanQueryParameter("go_to_last_uis", false);
      setCurrentUIStateSwitcher((direction, ui) -> {
         // go_to_photoselection takes precedence over go_to_last_uis when both are set.
         if (goToPhotoselection) {
            Stack stack = ui.getBackStack();
            stack.clear();
            stack.add(new UIViewGroup.StackEntry(UIS_MainStart.class, null));
            // the screen shown now (the transfer's, or the start's splash) is left out of the rebuilt stack
            ui.getCurrentUIS().setIsBackStackNode(false);
            UtilPhoto.goToInstantPrintPhotoselection(getActivity(), UtilStoreLocation.loadLastStoreLocation(ui.getContext()));
         } else if (goToLastUis) {
            ui.getCurrentUIS().dispatchBackButtonClick();
         } else {
            // Without either flag the history is dropped and the app returns to its start state.
            ui.getBackStack().clear();
            ui.switchToUIStateStart(direction);
         }
      });
      return true;
   }

   @Override
   public boolean dataParametersValid(Uri data) {
      // Cleared on every call so that values from an earlier link cannot carry over into this one.
      mGotoPageType = null;
      projectUri = null;
      articleId = null;
      additionalProjectContent = null;
      mLogger.info("ModPath: " + data.toString());

      final String scheme = getActivity().getString(R.string.app_uri_scheme);
      final String hostTransferComplete = getActivity().getString(R.string.app_uri_host_transfer_complete);

      // Only the app scheme gets host-based parsing; any other scheme falls through to substring
      // matching on the whole URI.
      if (scheme.equals(data.getScheme())) {
         if ("editor".equals(data.getHost())) {
            return parseHostEditor(data);
         } else if (hostTransferComplete.equals(data.getHost())) {
            return parseHostTransferComplete(data);
         }
         return false;
      } else {
         // Matches editor anywhere in the URI text, not only in the host, and requires exactly one
         // path segment as the article id.
         if (data.toString().contains("editor")) {
            List < String > segments = data.getPathSegments();
            if (segments.size() != 1) {
               mLogger.debug("invalid intent-uri: " + data.toString());
               return false;
            }
            articleId = segments.get(0);
            mLogger.info("ModUriProductId: " + articleId);


            if (data.toString().contains("?content=")) {
               // Takes everything after the first '=' in the URI and percent-decodes it; for
               // example, a query of ?content=%7B%7D yields {} as the JSON text.
               String content = Uri.decode(data.toString().substring(data.toString().indexOf('=') + 1));
               try {
                  ModUriAdditionalProjectContent modUriCont = new ModUriAdditionalProjectContent(content);
                  additionalProjectContent = modUriCont;
               } catch (JSONException e) {
                  e.printStackTrace();
                  return false;
               }
            }
            return true;
         } else {

            // A link that is not an editor link is valid only if its path contains the URI name of
            // one of the listed start pages.
            for (PageType type : mValidStartscreenSubpages) {
               if (data.getPath().contains(type.getUriName())) {
                  mGotoPageType = type;
                  return true;
               }
            }
            return false;
         }
      }
   }

   @Override
   public void switchUIStateFromIntentUri(UIStates.UIDirection direction, UIController uiController) {
      // The superclass handling runs first. After that only one target is acted on, with the page
      // type checked before the article id.
      super.switchUIStateFromIntentUri(direction, uiController);
      mLogger.info("ModUriArticleId: " + articleId);

      if (projectUri != null) {
         // this has priority over id
         CWMAnalytics analytics = uiController.getCEWE().getModule(CWMAnalytics.class);
         analytics.getAnalytics().eventStartAction(StartAction.PROJECT);

         UIStates.setGoing(direction, uiController, () -> new UIS_WaitForDownload<>(uiController, projectUri));
      } else if (mGotoPageType != null) {
         CWMAnalytics analytics = uiController.getCEWE().getModule(CWMAnalytics.class);
         analytics.getAnalytics().eventStartAction(StartAction.DEEPLINK);

         // A start screen that is already showing is told to change page, instead of a new one
         // being pushed.
         if (uiController.getCurrentUIS() != null && uiController.getCurrentUIS().getClass().isAssignableFrom(UIS_MainStart.class)) {
            UIS_MainStart uis_mainStart = (UIS_MainStart) uiController.getCurrentUIS();
            uis_mainStart.goToPage(mGotoPageType, true);
         } else {
            UIStates.setGoingForward(uiController, ServiceStartScreenCategories.class, cats -> new UIS_MainStart((de.brilaro.cewe.cewefotowelt.ui.UIController) uiController, "User started app by intent and is going to page" + mGotoPageType, mGotoPageType, cats));
         }
      } else if (articleId != null) {
         final Integer id;
         try {
            // A non-numeric id is logged and ends the method without an analytics event or any
            // state switch.
            id = Integer.valueOf(articleId);
         } catch (NumberFormatException ex) {
            mLogger.debug("invalid article id: " + articleId, ex);
            return;
         }
         CWMAnalytics analytics = uiController.getCEWE().getModule(CWMAnalytics.class);
         analytics.getAnalytics().eventStartAction(StartAction.EDITOR);

         ProjectSpecifics.switchToUIS(direction, uiController, "Editor started by intent with articleId " + articleId, id, false, additionalProjectContent);
      }
   }
}
