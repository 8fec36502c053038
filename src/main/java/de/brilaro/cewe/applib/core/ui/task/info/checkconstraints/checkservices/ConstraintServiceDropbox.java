/*
 * Tests Dropbox credentials by logging an image-filtered Dropbox source in and out, and describes
 * the stored credentials as coloured text. check() fails early on null resources or on a null or
 * empty special URI. It then runs an awaited logout, login and logout, each through the
 * UIController instance looked up from the Context. getDescription() builds a status line from the
 * key account and client ID and passes it to enrichInfoWithApiData().
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import de.brilaro.cewe.applib.core.sources.SourceDropbox;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.xtci.model.ServiceApiResource;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.abstractions.dao.DTMimeType;

class ConstraintServiceDropbox implements CheckConstraint {
  private ServiceApiResource mServiceApiResources;
  /**
   * Used both to build the source and to look up the UIController for login and logout.
   */
  private Context            mContext;
  /**
   * Only used in the description; when empty, a placeholder is shown.
   */
  private Optional<Integer>  mKeyaccount;
  private Optional<Integer>  mClientId;

  ConstraintServiceDropbox(ServiceApiResource serviceApiResources, Context context,
      Optional<Integer> keyaccount, Optional<Integer> clientId) {
    mServiceApiResources = serviceApiResources;
    mContext = context;
    mKeyaccount = keyaccount;
    mClientId = clientId;
  }

  @Override public CheckResult check() {

    // Null resources fail at once, before any source is built.
    if (mServiceApiResources == null) {
      return CheckResult.PROBLEM;
    }

    // A null or empty special URI also fails early, so no login is attempted without it.
    if (mServiceApiResources.getSpecialUri() == null || mServiceApiResources.getSpecialUri()
        .isEmpty()) {
      return CheckResult.PROBLEM;
    }

    SourceDropbox source = new SourceDropbox(mContext, mServiceApiResources);

    source.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
    // Each step is awaited in turn, and only the login's Result is kept; a second logout follows
    // the login.
    source.logout(UIController.getInstance(mContext)).await();

    Result<None, AsyncErr> result = source.login(UIController.getInstance(mContext)).await();
    source.logout(UIController.getInstance(mContext)).await();

    // OK only when login succeeded. Logout results are ignored, and any login error gives PROBLEM,
    // never FATAL.
    if (result.isOk()) {
      return CheckResult.OK;
    }
    return CheckResult.PROBLEM;
  }

  @Override public String getTitle() {
    return null;
  }

  @Override public SpannableStringBuilder getDescription() {
    // Example: no key account and client ID 3 give "Keyaccount (App-Default-Keyaccount)" followed
    // by "ClientId (3)".
    return enrichInfoWithApiData("Dropbox-Token für Keyaccount (" + (mKeyaccount.isPresent()
        ? mKeyaccount.get().toString()
        : "App-Default-Keyaccount") + ") \nund ClientId (" + (mClientId.isPresent()
        ? mClientId.get().toString() : "App-Default-ClientId") + ") funktioniert");
  }

  /**
   * Key, secret and special URI each get a line: dark green with the value (key and secret
   * decrypted), or red with "fehlt!". API and login URLs are uncoloured and appended only when
   * present.
   */
  private SpannableStringBuilder enrichInfoWithApiData(String string) {
    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
    stringBuilder.append(string);

    if (mServiceApiResources != null) {
      if (mServiceApiResources.getApiKey() != null) {
        SpannableString spannable = new SpannableString(
            "\n- Api-Key: " + OAuthUtils.decrypt(mServiceApiResources.getApiKey()));
        spannable.setSpan(new ForegroundColorSpan(Color.rgb(0, 100, 0)), 0, spannable.length(), 0);
        stringBuilder.append(spannable);
      } else {
        SpannableString spannable = new SpannableString("\n- Api-Key: fehlt!");
        spannable.setSpan(new ForegroundColorSpan(Color.rgb(205, 51, 51)), 0, spannable.length(), 0);
        stringBuilder.append(spannable);
      }

      if (mServiceApiResources.getApiSecret() != null) {
        SpannableString spannable = new SpannableString(
            "\n- Api-Secret: " + OAuthUtils.decrypt(mServiceApiResources.getApiSecret()));
        spannable.setSpan(new ForegroundColorSpan(Color.rgb(0, 100, 0)), 0, spannable.length(), 0);
        stringBuilder.append(spannable);
      } else {
        SpannableString spannable = new SpannableString("\n- Api-Secret: fehlt!");
        spannable.setSpan(new ForegroundColorSpan(Color.rgb(205, 51, 51)), 0, spannable.length(), 0);
        stringBuilder.append(spannable);
      }

      if (mServiceApiResources.getSpecialUri() != null) {
        SpannableString spannable = new SpannableString(
            "\n- Special-Uri: " + mServiceApiResources.getSpecialUri());
        spannable.setSpan(new ForegroundColorSpan(Color.rgb(0, 100, 0)), 0, spannable.length(), 0);
        stringBuilder.append(spannable);
      } else {
        SpannableString spannable = new SpannableString("\n- Special-Uri: fehlt!");
        spannable.setSpan(new ForegroundColorSpan(Color.rgb(205, 51, 51)), 0, spannable.length(), 0);
        stringBuilder.append(spannable);
      }

      if (mServiceApiResources.getApiUrl() != null) {
        SpannableString spannable = new SpannableString(
            "\n- Api-Uri: " + mServiceApiResources.getApiUrl());
        stringBuilder.append(spannable);
      }

      if (mServiceApiResources.getLoginUrl() != null) {
        SpannableString spannable = new SpannableString(
            "\n- Login-Uri: " + mServiceApiResources.getLoginUrl());
        stringBuilder.append(spannable);
      }

    } else {
      // With null resources, this single red line is the whole detail section.
      SpannableString spannable = new SpannableString("\n- Keine Daten bei XTCI hinterlegt");
      spannable.setSpan(new ForegroundColorSpan(Color.rgb(205, 51, 51)), 0, spannable.length(), 0);
      stringBuilder.append(spannable);
    }
    return stringBuilder;
  }
}
