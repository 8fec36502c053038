/*
 * Verifies ACD credentials for a key account and client ID by running an API-data validation
 * through a cloud-drive data source in a background task, and describes those credentials as
 * coloured text. check() first rejects missing resources or a missing special URI. It then builds
 * the source with the Pixum flag, which also picks the OAuth scope sent with the validation. Key
 * and secret are decrypted with OAuthUtils both for validation and for display. getDescription()
 * feeds a status line into enrichInfoWithApiData(), which appends one line per resource field.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import de.brilaro.acd.ACDClient;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.sources.SourceAmazonCloudDrive;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.ds.acd.DataSourceACD;

import java.util.HashMap;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.ds.DSApiDataValidation;

class ConstraintServiceACD implements CheckConstraint {
  /**
   * May be null; check() and the description both handle that case.
   */
  private ServiceApiResource mServiceApiResources;
  private Context            mContext;
  /**
   * Used only in the description text; when empty, the app-default placeholder is shown.
   */
  private Optional<Integer>  mKeyaccount;
  private Optional<Integer>  mClientId;

  ConstraintServiceACD(ServiceApiResource serviceApiResources, Context context,
      Optional<Integer> keyaccount, Optional<Integer> clientId) {
    mServiceApiResources = serviceApiResources;
    mContext = context;
    mKeyaccount = keyaccount;
    mClientId = clientId;
  }

  @Override public CheckResult check() {

    if (mServiceApiResources == null) {
      return CheckResult.PROBLEM;
    }

    // A null or empty special URI fails the check before any network work is attempted.
    if (mServiceApiResources.getSpecialUri() == null || mServiceApiResources.getSpecialUri()
        .isEmpty()) {
      return CheckResult.PROBLEM;
    }

    // Read once here and used both by the source and, inside the background transaction, to choose
    // the scope.
    boolean isCustPixum = UIController.getInstance(mContext).getCEWE()
        .getModule(CWMCustomization.class).isCustPixum();

    //Domain-Object
    SourceAmazonCloudDrive source = new SourceAmazonCloudDrive(mContext, mServiceApiResources,
        isCustPixum);
    source.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));

    // The transaction runs on a background executor, but await() blocks this thread until the
    // Result is ready.
    Result res = Task.create(Exec.inBackground(),
        () -> source.getDataSource()
            .execute(DataSource.IsolationLevel.Default, transaction -> {

              //Authentication-Check

              if (transaction.getAbstraction(DSApiDataValidation.class)
                  .isOk()) {
                // Validation is only possible when the data source offers the DSApiDataValidation
                // abstraction; otherwise an AbstractionNotAvailable error is returned, which maps
                // to FATAL below.
                DSApiDataValidation dsApiDataValidation = transaction.getAbstraction(
                    DSApiDataValidation.class)
                    .get();

                HashMap<String, String> additionalInfo = new HashMap<>();
                // Example: a Pixum build sends the id of CLOUDDRIVE_READ_IMAGE as scope, and any
                // other build sends the id of CLOUDDRIVE_READ.
                if (isCustPixum) {
                  additionalInfo.put("scope", ACDClient.Scope.CLOUDDRIVE_READ_IMAGE.getId());
                } else {
                  additionalInfo.put("scope", ACDClient.Scope.CLOUDDRIVE_READ.getId());
                }

                return dsApiDataValidation.checkApiData(
                    OAuthUtils.decrypt(mServiceApiResources.getApiKey()),
                    OAuthUtils.decrypt(mServiceApiResources.getApiSecret()), additionalInfo);
              } else {
                return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable,
                    "Authentication-Method not implemented!"));
              }
            })).await();

    // Three outcomes follow. An ok value of true gives OK, an ok value of false gives PROBLEM, and
    // any error, including a missing validation abstraction, gives FATAL. The value is read as a
    // Boolean.
    if (res.isOk() && (Boolean) res.get()) {
      return CheckResult.OK;
    } else if (res.isOk() && !(Boolean) res.get()) {
      return CheckResult.PROBLEM;
    } else {
      return CheckResult.FATAL;
    }
  }

  @Override public String getTitle() {
    return null;
  }

  @Override public SpannableStringBuilder getDescription() {
    // Each absent Optional is replaced by a placeholder. For example, key account 7 with no client
    // ID yields "Keyaccount (7)" followed by "ClientId (App-Default-ClientId)".
    return enrichInfoWithApiData("ACD-Token für Keyaccount (" + (mKeyaccount.isPresent() ? mKeyaccount
        .get()
        .toString() : "App-Default-Keyaccount") + ") \nund ClientId (" + (mClientId.isPresent()
        ? mClientId.get()
        .toString() : "App-Default-ClientId") + ") funktioniert");
  }

  /**
   * Appends one line per field. Key, secret and special URI show either dark green (0, 100, 0)
   * with their value or red (205, 51, 51) with "fehlt!". API and login URLs are appended without
   * colour, and only when present.
   */
  private SpannableStringBuilder enrichInfoWithApiData(String string) {
    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
    stringBuilder.append(string);

    if (mServiceApiResources != null) {
      if (mServiceApiResources.getApiKey() != null) {
        SpannableString spannable = new SpannableString(
            "\n- Api-Key: " + OAuthUtils.decrypt(mServiceApiResources.getApiKey()));
        // The span runs from 0 to the spannable's length, so the colour covers the whole appended
        // line.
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
      // With no resources at all, this single red line replaces every field line.
      SpannableString spannable = new SpannableString("\n- Keine Daten bei XTCI hinterlegt");
      spannable.setSpan(new ForegroundColorSpan(Color.rgb(205, 51, 51)), 0, spannable.length(), 0);
      stringBuilder.append(spannable);
    }

    return stringBuilder;
  }
}
