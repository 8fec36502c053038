/*
 * Reports whether the service API resources for a key account and client ID were loaded, judging
 * only the Result passed in. The Result is produced elsewhere, so check() does no I/O of its own.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices;

import android.text.SpannableStringBuilder;

import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;
import de.brilaro.cewe.xtci.model.ServiceApiResources;

import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;

public class ConstraintServiceApiResources implements CheckConstraint {
  /**
   * Ok means the resources loaded; the error side is never inspected here.
   */
  private Result<ServiceApiResources, AsyncErr> mServiceApiResources;
  private Optional<Integer>                     mKeyaccount;
  private Optional<Integer>                     mClientId;

  ConstraintServiceApiResources(Result<ServiceApiResources, AsyncErr> serviceApiResources,
      Optional<Integer> keyaccount, Optional<Integer> clientId) {
    mServiceApiResources = serviceApiResources;
    mKeyaccount = keyaccount;
    mClientId = clientId;
  }

  @Override public CheckResult check() {
    // Any error, whatever its kind, gives PROBLEM rather than FATAL.
    if (mServiceApiResources.isOk()) {
      return CheckResult.OK;
    } else {
      return CheckResult.PROBLEM;
    }
  }

  @Override public SpannableStringBuilder getDescription() {
    // Empty Optionals fall back to App-Default placeholders in the text.
    String keyaccount =
        mKeyaccount.isPresent() ? mKeyaccount.get().toString() : "App-Default-Keyaccount";
    String clientId = mClientId.isPresent() ? mClientId.get().toString() : "App-Default-ClientId";

    return new SpannableStringBuilder(
        "ServiceApiResources für Keyaccount (" + keyaccount + ") \nund ClientId (" + clientId
            + ") funktionieren");
  }

  @Override public String getTitle() {
    return null;
  }
}
