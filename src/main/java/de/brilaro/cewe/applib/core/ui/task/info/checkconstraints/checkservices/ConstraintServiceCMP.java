/*
 * Tests CEWE cloud credentials by logging a debug-mode cloud source in and out, and describes the
 * stored resource fields as text. check() fails early only on null resources and otherwise goes
 * straight to an awaited logout, login and logout. getDescription() builds a status line from the
 * key account and client ID and hands it to enrichInfoWithApiData(), which appends the resource
 * fields.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.xtci.model.ServiceApiResource;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.abstractions.dao.DTMimeType;

class ConstraintServiceCMP implements CheckConstraint {

  private ServiceApiResource mServiceApiResources;
  /**
   * Supplies the Context for the source and is passed directly to login().
   */
  private UIController       mController;
  private Optional<Integer>  mKeyaccount;
  private Optional<Integer>  mClientId;

  ConstraintServiceCMP(ServiceApiResource serviceApiResources, UIController controller,
      Optional<Integer> keyaccount, Optional<Integer> clientId) {
    this.mServiceApiResources = serviceApiResources;
    mController = controller;
    mKeyaccount = keyaccount;
    mClientId = clientId;
  }

  @Override public String getTitle() {

    return null;
  }

  @Override public SpannableStringBuilder getDescription() {

    // Absent Optionals become App-Default placeholders in the status line.
    return enrichInfoWithApiData("CEWE MYPHOTOS-Token für Keyaccount (" + (mKeyaccount.isPresent()
        ? mKeyaccount.get().toString()
        : "App-Default-Keyaccount") + ") \nund ClientId (" + (mClientId.isPresent()
        ? mClientId.get().toString() : "App-Default-ClientId") + ") funktioniert");
  }

  /**
   * Only the API key line is coloured: green with its decrypted value, or red with "fehlt!". The
   * secret (decrypted), special URI, API URL and login URL lines are uncoloured and appear only
   * when present, so a missing one leaves no line. Null resources give a single red line instead.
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
        stringBuilder.append(spannable);
      }

      if (mServiceApiResources.getSpecialUri() != null) {
        SpannableString spannable = new SpannableString(
            "\n- Special-Uri: " + mServiceApiResources.getSpecialUri());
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
      SpannableString spannable = new SpannableString("\n- Keine Daten bei XTCI hinterlegt");
      spannable.setSpan(new ForegroundColorSpan(Color.rgb(205, 51, 51)), 0, spannable.length(), 0);
      stringBuilder.append(spannable);
    }

    return stringBuilder;
  }

  @Override public CheckResult check() {
    // Only null resources fail early; the special URI is not tested here.
    if (mServiceApiResources == null) {
      return CheckResult.PROBLEM;
    }

    SourceCWCloud source = new SourceCWCloud(mController.getContext(), mServiceApiResources);
    source.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
    source.setIsDebug(true);
    // Login is placed between two awaited logouts, and both logouts use the UIController instance
    // looked up from the Context. Login gets mController itself, and only the login's Result
    // decides the outcome.
    source.logout(UIController.getInstance(mController.getContext()))
        .await();
    Result<None, AsyncErr> result = source.login(mController)
        .await();
    source.logout(UIController.getInstance(mController.getContext())).await();

    // Any login error maps to PROBLEM, so this check never returns FATAL.
    if (result.isOk()) {
      return CheckResult.OK;
    }
    return CheckResult.PROBLEM;
  }
}
