/*
 * Assembles the service checks shown by the validator dialog. preExecute chooses the key accounts
 * to test from the customization module and then runs the supplied runnable. getListConstraint
 * then, for each key account, fetches service API resources from the server on a background task.
 * It adds one constraint for the fetch result and one per supported service type, and finally adds
 * the places API and Supportiety checks. ViewChooseKeyaccount offers the same three key accounts
 * as checkboxes.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.ConstraintValidator;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.cewe.xtci.model.ServiceApiResources;

import java.util.ArrayList;
import java.util.List;

import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;

public class ServicesCheck extends ConstraintValidator {

    /**
     * Filled by preExecute. While it is empty, getListConstraint checks only the default key
     * account; none stands for the client data's own key account.
     */
    List<Optional<Integer>> mKeyaccountsToCheck = new ArrayList<>();

    public ServicesCheck(UIController controller) {
        super(controller);
    }

    @Override
    protected TextRes getDialogTitle() {
        return TextRes.from(R.string.title_service_check);
    }

    @Override
    protected int getDialogDescription() {
        return R.string.descr_service_check;
    }

    /**
     * A present argument replaces the client data's key account or client id, while name, version
     * and locale always come from the current client data. Example: some(1320) and none query key
     * account 1320 with the app's own client id. await() blocks the caller until the server call
     * ends.
     */
    private Result<ServiceApiResources, AsyncErr> getServiceApiResources(Optional<Integer> keyAccount, Optional<Integer> customKeyAccountId) {
        Result<ServiceApiResources, AsyncErr> serviceApiResourcesResult =
            Task.create(Exec.inBackground(), () -> {
                CWMXTCIService cmpxtciService = getController().getCEWE().getModule(CWMXTCIService.class);
                XTCIService xtciService = cmpxtciService.getXTCI();
                XTCIClientData clientData = XTCIClientData.create(
                    keyAccount.isPresent() ? keyAccount.get().intValue() : xtciService.getClientData().getKeyaccountId(),
                    customKeyAccountId.isPresent() ? customKeyAccountId.get().intValue() : xtciService.getClientData().getClientId(),
                    xtciService.getClientData().getClientName(),
                    xtciService.getClientData().getClientVersion(),
                    xtciService.getClientData().getLocale()
                );
                XTCIImpl xtciImpl = new XTCIImpl();
                try {
                    OrderingDetailsResponse orderingDetails = xtciImpl.getOrderingDetails(xtciService.getServerData(), clientData);
                    // A null response or null content becomes a Failed err, as does a thrown
                    // XTCIException, so callers only need to tell ok from err.
                    if (orderingDetails != null && orderingDetails.getContent() != null)
                        return Result.ok(orderingDetails.getContent().getServiceApiResources());
                    else
                        return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "No ordering details present!"));
                } catch (XTCIException e) {
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
                }
            }).await();
        return serviceApiResourcesResult;
    }

    @Override
    protected List<CheckConstraint> getListConstraint() {
        List<CheckConstraint> checkServiceList = new ArrayList<>();

        // Example: after preExecute for a customization not in its list, the loop runs three times
        // (none, 6822, 1320), each time with the default client id.
        if (mKeyaccountsToCheck.isEmpty())
            runServiceChecksForKeyaccountAndClientId(checkServiceList, Optional.none(), Optional.none());
        else {
            for (Optional<Integer> keyaccountToCheck : mKeyaccountsToCheck) {
                runServiceChecksForKeyaccountAndClientId(checkServiceList, keyaccountToCheck, Optional.none());
            }
        }

        // Check for Google-Maps-Places-API-Key
        checkServiceList.add(new ConstraintPlacesAPI(getController()));
        // The places and Supportiety checks are added once, after all key-account blocks, however
        // many key accounts were checked.
        checkServiceList.add(new ConstraintSupportiety(getController()));

        return checkServiceList;
    }

    private void runServiceChecksForKeyaccountAndClientId(List<CheckConstraint> checkServiceList, Optional<Integer> keyaccount, Optional<Integer> clientId) {
        Result<ServiceApiResources, AsyncErr> serviceApiResources = getServiceApiResources(keyaccount, clientId);
        // The fetch result gets its own constraint even on failure; on err it is the only entry
        // added for this key account.
        checkServiceList.add(new ConstraintServiceApiResources(serviceApiResources, keyaccount, clientId));

        // These flags record which service types the server returned, so the fallback step adds
        // checks only for the missing types.
        boolean cmpApiKeysAlreadyChecked = false;
        boolean dropboxApiKeysAlreadyChecked = false;
        boolean picasaApiKeysAlreadyChecked = false;
        boolean acdmApiKeysAlreadyChecked = false;

        if(serviceApiResources.isOk()) { // Es besteht eine Verbindung zum Server und die Abfrage der Service-Api-Keys war erfolgreich
            // Types other than the four matched are skipped; a type returned twice adds two
            // constraints.
            for (ServiceApiResource service : serviceApiResources.get().getServiceApiResources()) {
                if (service.getServiceType().equals("myphotos")) {
                    checkServiceList.add(new ConstraintServiceCMP(service, getController(), keyaccount, clientId));
                    cmpApiKeysAlreadyChecked = true;
                } else if (service.getServiceType().equals("dropbox")) {
                    checkServiceList.add(new ConstraintServiceDropbox(service, getContext(), keyaccount, clientId));
                    dropboxApiKeysAlreadyChecked = true;
                } else if (service.getServiceType().equals("picasa")) {
                    checkServiceList.add(new ConstraintServicePicasa(service, getContext(), keyaccount, clientId));
                    picasaApiKeysAlreadyChecked = true;
                } else if (service.getServiceType().equals("amazon")) {
                    checkServiceList.add(new ConstraintServiceACD(service, getContext(), keyaccount, clientId));
                    acdmApiKeysAlreadyChecked = true;
                }
            }

            // add checks without api data for services not retrieved from xtci
            if (!cmpApiKeysAlreadyChecked) {
                // A missing type still gets a constraint, built with a null resource, so it
                // appears in the list; a null Picasa resource, for example, checks as PROBLEM.
                checkServiceList.add(new ConstraintServiceCMP(null, getController(), keyaccount, clientId));
            }
            if (!dropboxApiKeysAlreadyChecked) {
                checkServiceList.add(new ConstraintServiceDropbox(null, getContext(), keyaccount, clientId));
            }
            if (!picasaApiKeysAlreadyChecked) {
                checkServiceList.add(new ConstraintServicePicasa(null, getContext(), keyaccount, clientId));
            }
            if (!acdmApiKeysAlreadyChecked) {
                checkServiceList.add(new ConstraintServiceACD(null, getContext(), keyaccount, clientId));
            }
        }
    }


    @Override
    protected void preExecute(Runnable runnable) {
        CWMCustomization customizationModule = getController().getCEWE().getModule(CWMCustomization.class);
        List<Optional<Integer>> keyaccounts = new ArrayList<>();
        // Any of these customization flags limits the check to the default key account; every
        // other customization also checks key accounts 6822 and 1320.
        if (customizationModule.isCustDm() ||
            customizationModule.isCustFnac() ||
            customizationModule.isCustHartlauer() ||
            customizationModule.isCustKruidvat() ||
            customizationModule.isCustPhooto() ||
            customizationModule.isCustPixum() ||
            customizationModule.isCustSmartphoto() ||
            customizationModule.isCustSmilebooks() ||
            customizationModule.isCustLeclerc() ||
            customizationModule.isCustMigros()) {
            keyaccounts.add(Optional.none());
        } else {
            keyaccounts.add(Optional.none());
            keyaccounts.add(Optional.some(6822));
            keyaccounts.add(Optional.some(1320));
        }
        mKeyaccountsToCheck = keyaccounts;
        // The runnable runs synchronously after the list is stored, so anything it starts sees the
        // chosen key accounts.
        runnable.run();
    }

    private class CheckboxKeyaccount extends CheckBox {

        private Optional<Integer> mKeyaccount;

        public CheckboxKeyaccount(Context context, String text, Optional<Integer> keyaccount) {
            super(context);
            // Example: text "X" with some(6822) gives the label "X (6822)"; with none the text
            // stays as given.
            setText(keyaccount.isPresent() ? text + " (" + String.valueOf(keyaccount.get()) + ")" : text);
            mKeyaccount = keyaccount;
        }

        public Optional<Integer> getKeyAccount() {
            return mKeyaccount;
        }
    }

    private class ViewChooseKeyaccount extends LinearLayout {

        // checkbox for keyaccount default standard, store/online, dm

        List<CheckboxKeyaccount> mCheckboxes;

        /**
         * Checkboxes are added in list order, so they appear top to bottom as default, 6822, 1320:
         * the same key accounts preExecute uses for customizations not in its list.
         */
        public ViewChooseKeyaccount(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            mCheckboxes = new ArrayList<>();
            CheckboxKeyaccount cbDefaultKa = new CheckboxKeyaccount(getContext(), "Aktueller Keyaccount", Optional.none());
            mCheckboxes.add(cbDefaultKa);
            CheckboxKeyaccount cbKaOnlinefotoservice = new CheckboxKeyaccount(getContext(), "OnlineFotoService", Optional.some(6822));
            mCheckboxes.add(cbKaOnlinefotoservice);
            CheckboxKeyaccount cbKaDm = new CheckboxKeyaccount(getContext(), "dm", Optional.some(1320));
            mCheckboxes.add(cbKaDm);
            initView();
        }

        private void initView() {
            for (CheckboxKeyaccount cb : mCheckboxes) {
                addView(cb);
            }
        }

        /**
         * Returns the checked key accounts in checkbox order; the list is empty when nothing is
         * checked.
         */
        public List<Optional<Integer>> getListOfKeyaccountsToCheck() {
            List<Optional<Integer>> listChecked = new ArrayList<>();
            for (CheckboxKeyaccount cb : mCheckboxes) {
                if (cb.isChecked())
                    listChecked.add(cb.getKeyAccount());
            }
            return listChecked;
        }
    }
}
