package de.brilaro.cewe.applib.core.modules.moduriparse;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds additional data coming from a mods uri. This data contains a named style and concrete data for
 * each page
 */

public class ModUriAdditionalProjectContent {

  // attributes
  private String style;
  private JSONPageDefinition[] pages;

  /**
   * Create a new ModsAdditionalProjectContent from a json
   *
   * @param modsAdditionalProjectContent The data to create this object
   */
  public ModUriAdditionalProjectContent(String modsAdditionalProjectContent) throws JSONException {
    // Throws JSONException when the input is invalid or "style" or "pages" is missing; page-level
    // errors are only logged inside JSONPageDefinition.
    JSONObject json = new JSONObject(modsAdditionalProjectContent);
    this.style = json.getString("style");
    JSONArray pages = json.getJSONArray("pages");

    this.pages = new JSONPageDefinition[pages.length()];
    for (int i = 0; i < pages.length(); i++) {
      JSONObject pageJSON = pages.getJSONObject(i);
      // create the pageDefinition for the page and store it,
      // also set the number for that page
      JSONPageDefinition pageDefinition = new JSONPageDefinition(pageJSON, i);
      this.pages[i] = pageDefinition;
    }
    // Logging runs only after every page has been built.
    printValues();
  }

  public String getStyle() {
    return style;
  }

  public JSONPageDefinition[] getPages() {
    return pages;
  }

  // log stuff
  private void printValues() {
    if (style != null) {
      Log.i(this.getClass().getSimpleName(), "ModUriStyle: " + style);
    }

    if (pages != null) {
      for (JSONPageDefinition pageData : pages) {
        if (pageData == null) {
          continue;
        }
        Log.i(this.getClass().getSimpleName(), "ModUriPageData: " + pageData.getPageNr() + " "
            + pageData.getTemplate() + " " + pageData.getBackground());
        // texts and images stay null if the page data could not be parsed completely
        if (pageData.getTexts() != null) {
          for (String text : pageData.getTexts()) {
            Log.i(this.getClass().getSimpleName(), "ModUriText for page " + pageData.getPageNr() + ": " + text);
          }
        }
        if (pageData.getImages() != null) {
          for (String image : pageData.getImages()) {
            Log.i(this.getClass().getSimpleName(), "ModUriImage for page " + pageData.getPageNr() + ": " + image);
          }
        }
      }
    }
  }
}
