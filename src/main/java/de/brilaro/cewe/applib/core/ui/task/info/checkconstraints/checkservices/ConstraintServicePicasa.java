/*
 * Checks whether the photo service resource for one key account and client id can be used. The
 * resource must exist and have a non-empty special URI, and its decrypted API key and secret must
 * pass the data source's own validation. check() gives OK when that validation answers true,
 * PROBLEM when the data is absent or rejected, and FATAL when the validation call itself fails.
 * getDescription() builds a German status text from the key account and client id, then adds one
 * line per resource field, green when present and red when missing.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import de.brilaro.cewe.applib.core.sources.SourcePicasa;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.ds.picasa.DataSourcePicasa;

import java.util.HashMap;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.ds.DSApiDataValidation;

class ConstraintServicePicasa implements CheckConstraint {

    /**
     * Context is only handed to the source built in check().
     */
    private Context mContext;
    /**
     * May be null when the server returned no resource of this type; check() and the description
     * both handle that case.
     */
    private ServiceApiResource mServiceApiResources;
    /**
     * none means the app's default key account; like the client id, this is only read for the
     * description text.
     */
    private Optional<Integer> mKeyaccount;
    private Optional<Integer> mClientId;

    ConstraintServicePicasa(ServiceApiResource serviceApiResources, Context context, Optional<Integer> keyaccount, Optional<Integer> clientId) {
        mServiceApiResources = serviceApiResources;
        mContext = context;
        mKeyaccount = keyaccount;
        mClientId = clientId;
    }

    @Override
    public String getTitle() {
        // No title is supplied; all visible text comes from getDescription().
        return null;
    }

    @Override
    public CheckResult check() {
        // A missing resource or URI fails fast as PROBLEM, so no data source or background task is
        // started for incomplete data.
        if (mServiceApiResources == null)
            return CheckResult.PROBLEM;
        if (mServiceApiResources.getSpecialUri() == null || mServiceApiResources.getSpecialUri().isEmpty())
            return CheckResult.PROBLEM;
        SourcePicasa sourcePicasa = new SourcePicasa(mContext, mServiceApiResources);
        // Restricts the source to images before its data source is used.
        sourcePicasa.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
        // validate the api key and secret against the data source in the background
        Result ok =
            Task.create(Exec.inBackground(), () -> sourcePicasa.getDataSource().execute(DataSource.IsolationLevel.Default, t -> {
                // If the data source offers no DSApiDataValidation abstraction, the err below
                // makes check() report FATAL rather than PROBLEM.
                if (t.getAbstraction(DSApiDataValidation.class).isOk()) {
                    // Key and secret are stored encrypted and decrypted only for this call; the
                    // map of extra parameters is passed empty.
                    return t.getAbstraction(DSApiDataValidation.class).get().checkApiData(OAuthUtils.decrypt(mServiceApiResources.getApiKey()), OAuthUtils.decrypt(mServiceApiResources.getApiSecret()), new HashMap<String, String>());
                }
                return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "Authentication-Method not implemented!"));
            })).await();

        // await() blocks the caller until the background task ends. An ok result holds a Boolean,
        // cast here: true gives OK and false gives PROBLEM. Any err, including the
        // missing-abstraction case, gives FATAL.
        if (ok.isOk()) {
            if ((Boolean) ok.get())
                return CheckResult.OK;
            else
                return CheckResult.PROBLEM;
        } else
            return CheckResult.FATAL;
    }

    @Override
    public SpannableStringBuilder getDescription() {
        // Example: key account some(6822) and no client id yield "Google Fotos-Token für
        // Keyaccount (6822) \nund ClientId (App-Default-ClientId) funktioniert", followed by the
        // field lines.
        return enrichInfoWithApiData("Google Fotos-Token f\u00fcr Keyaccount ("
            + (mKeyaccount.isPresent() ? mKeyaccount.get().toString() : "App-Default-Keyaccount")
            + ") \nund ClientId ("
            + (mClientId.isPresent() ? mClientId.get().toString() : "App-Default-ClientId")
            + ") funktioniert");
    }

    /**
     * Each field line starts with a newline, and its color span covers the whole appended string
     * with flag 0. API and login URLs are appended uncolored and only when present, so a missing
     * one leaves no line at all. A null resource yields a single red line instead of the field
     * lines.
     */
    private SpannableStringBuilder enrichInfoWithApiData(String defaultDescription) {
        SpannableStringBuilder s = new SpannableStringBuilder();
        s.append(defaultDescription);
        if (mServiceApiResources != null) {
            if (mServiceApiResources.getApiKey() != null) {
                String text = "\n- Api-Key: " + OAuthUtils.decrypt(mServiceApiResources.getApiKey());
                SpannableString sp = new SpannableString(text);
                // rgb(0, 100, 0) marks present values in dark green; rgb(205, 51, 51) marks
                // missing ones in red.
                sp.setSpan(new ForegroundColorSpan(Color.rgb(0, 100, 0)), 0, sp.length(), 0);
                s.append(sp);
            } else {
                String text = "\n- Api-Key: fehlt!";
                SpannableString sp = new SpannableString(text);
                sp.setSpan(new ForegroundColorSpan(Color.rgb(205, 51, 51)), 0, sp.length(), 0);
                s.append(sp);
            }
            if (mServiceApiResources.getApiSecret() != null) {
                String text = "\n- Api-Secret: " + OAuthUtils.decrypt(mServiceApiResources.getApiSecret());
                SpannableString sp = new SpannableString(text);
                sp.setSpan(new ForegroundColorSpan(Color.rgb(0, 100, 0)), 0, sp.length(), 0);
                s.append(sp);
            } else {
                String text = "\n- Api-Secret: fehlt!";
                SpannableString sp = new SpannableString(text);
                sp.setSpan(new ForegroundColorSpan(Color.rgb(205, 51, 51)), 0, sp.length(), 0);
                s.append(sp);
            }
            if (mServiceApiResources.getSpecialUri() != null) {
                String text = "\n- Special-Uri: " + mServiceApiResources.getSpecialUri();
                SpannableString sp = new SpannableString(text);
                sp.setSpan(new ForegroundColorSpan(Color.rgb(0, 100, 0)), 0, sp.length(), 0);
                s.append(sp);
            } else {
                String text = "\n- Special-Uri: fehlt!";
                SpannableString sp = new SpannableString(text);
                sp.setSpan(new ForegroundColorSpan(Color.rgb(205, 51, 51)), 0, sp.length(), 0);
                s.append(sp);
            }
            if (mServiceApiResources.getApiUrl() != null) {
                String text = "\n- Api-Uri: " + mServiceApiResources.getApiUrl();
                SpannableString sp = new SpannableString(text);
                s.append(sp);
            }
            if (mServiceApiResources.getLoginUrl() != null) {
                String text = "\n- Login-Uri: " + mServiceApiResources.getLoginUrl();
                SpannableString sp = new SpannableString(text);
                s.append(sp);
            }
        } else {
            String text = "\n- Keine Daten bei XTCI hinterlegt";
            SpannableString sp = new SpannableString(text);
            sp.setSpan(new ForegroundColorSpan(Color.rgb(205, 51, 51)), 0, sp.length(), 0);
            s.append(sp);
        }
        return s;
    }
}
