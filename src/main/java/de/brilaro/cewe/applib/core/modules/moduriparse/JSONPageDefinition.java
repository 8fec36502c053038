package de.brilaro.cewe.applib.core.modules.moduriparse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * define the information to fill a page
 */

public class JSONPageDefinition {

  // attributes
  private String template;
  private String background;
  private String[] texts;
  private String[] images;
  private int pageNr;

  /**
   * Create a new PageDefinition from a JSON object which represent a page, extended by the page number
   *
   * @param pageData The data containing the information for this page
   * @param pageNr   The page number of this page
   */
  public JSONPageDefinition(JSONObject pageData, int pageNr) {
    // The page number is set even when pageData is null or parsing fails, so getPageNr is always
    // valid.
    this.pageNr = pageNr;
    if (pageData != null) {
      // Fields are filled in order; a JSONException leaves every later field null, for example
      // images stays null when "texts" is missing.
      try {
        this.template = pageData.getString("template");
        this.background = pageData.getString("background");
        JSONArray textsData = pageData.getJSONArray("texts");
        this.texts = new String[textsData.length()];
        for (int i = 0; i < textsData.length(); i++) {
          this.texts[i] = textsData.getString(i);
        }

        JSONArray imagesData = pageData.getJSONArray("images");
        this.images = new String[imagesData.length()];
        for (int i = 0; i < imagesData.length(); i++) {
          String url = imagesData.getString(i);
          if (url.startsWith("file://")) {
            url = url.replace("file://", "vfs://local-fs/");
          }
          this.images[i] = url;
        }

      } catch (JSONException e) {
        LoggerFactory.getLogger(JSONPageDefinition.class.getName()).warn("failed to parse page Definition", e);
      }
    }
  }

  public int getPageNr() {
    return pageNr;
  }

  public String getTemplate() {
    return template;
  }

  public String getBackground() {
    return "vfs://cw/backgrounds/" + background;
  }

  public String[] getTexts() {
    return texts;
  }

  public String[] getImages() {
    return images;
  }
}
