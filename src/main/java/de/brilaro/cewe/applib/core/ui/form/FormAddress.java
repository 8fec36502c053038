/*
 * Form view for an xtci Address. setForm copies an Address into the layout fields through
 * AddressFieldMappings, and getForm reads them back with the layout type, country and id filled
 * in. When a server call fails, markOnException inspects the XTCIException and, for address
 * errors, posts a DialogAddressRecommendations. The street, city and zip the user picks there are
 * written back into the fields, and mIsTrusted records whether the picked row was trusted.
 * getFlatAddress renders the current form as a single string through UtilAddress.
 */
package de.brilaro.cewe.applib.core.ui.form;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.model.FieldName;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address.UtilAddress;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.AddressError;
import de.brilaro.cewe.xtci.model.UserUpdateResponse;

public class FormAddress extends BaseFormView implements IFormViewModel<Address>, IFormValidate {
    /**
     * Cleared at the start of every markOnException call and set to true only by the
     * recommendation dialog's listener.
     */
    private boolean mIsTrusted;

    /**
     * Id of the address last passed to setForm; getForm copies it into each address it fills, and
     * it is null until setForm has run.
     */
    private Long mAddressId;


    public FormAddress(final UIController pUIController, AddressType pAddressType) {
        super(pUIController, pAddressType, true, true);
    }


    @Override
    public void setForm(final Address pVO) {
        isLoaded();
        resetErrors();


        // Any layout value other than "company", null included, selects the private layout.
        setCompanyLayout("company".equals(pVO.getLayout()));

        // Field filling is handed to whenLoaded as a callback rather than run directly. Mappings
        // without a layoutField have no field in this form and are skipped.
        whenLoaded(() -> AddressFieldMappings.get().receiveXTCIAddress(pVO, new AddressFieldMappings.Setter() {
            @Override
            public void setFieldValue(final AddressFieldMappings.Mapping pMapping,
                                      final String pV) {
                if (pMapping.layoutField != null) {
                    FormAddress.this.setFieldValue(FieldName.of(pMapping.layoutField), pV);
                }
            }
        }));

        setSelectedCountry(getFieldCountries().getByAddress(pVO));

        mAddressId = pVO.getId();
    }


    /**
     * Marks any invalid fields in the interface and returns if all given data was valid.
     *
     * @return Information if all given data was valid.
     */
    @Override
    public boolean formValidates() {
        resetErrors();

        boolean result = validateFields();
        if (!result) {
            // Focus order is changed only when validation fails; a passing form keeps its current
            // focus.
            setFocusOrderOnErrors(true);
        }
        return result;
    }


    private String replacePlaceholderFromTemplate(String pAddressTemplate,
                                                  final String pSubstitute,
                                                  final String pValue) {
        return pAddressTemplate.replace("%" + pSubstitute + "%", pValue);
    }


    /**
     * Collapses blank lines by repeating until none remain. For "a\n\n\nb", the first pass gives
     * "a\n\nb" and the second gives "a\nb". A line holding a single space goes the same way, so
     * "a\n \nb" becomes "a\nb".
     */
    private String removeEmptyLinesFromTemplate(String pAddressTemplate) {
        while (pAddressTemplate.contains("\n\n")) {
            pAddressTemplate = pAddressTemplate.replace("\n\n", "\n");
        }

        while (pAddressTemplate.contains("\n \n")) {
            pAddressTemplate = pAddressTemplate.replace("\n \n", "\n");
        }

        return pAddressTemplate;
    }


    /**
     * Reflects the current field values rather than the last loaded Address, because getForm fills
     * a fresh object.
     */
    public String getFlatAddress() {
        Address address = new Address();
        getForm(address);

        try {
            return UtilAddress.makeFlatAddress(
                    mController.getCEWE().getModule(CWMResources.class).getFactory().getAddressLayoutProvider(),
                    address,
                    getAddressType(),
                    mController.getCEWE().getModule(de.brilaro.cewe.applib.core.modules.CWMResources.class)
                            .getFactory().getServiceProvider().getKeyaccount());
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag and yields an empty string; any other failure
            // is rethrown unchecked.
            Thread.currentThread().interrupt();
            return "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void getForm(final Address pVO) {
        trimAddressStrings();

        pVO.setId(mAddressId);

        if (!isCompanyLayoutSelected()) {
            pVO.setLayout("private");
        } else {
            pVO.setLayout("company");
        }


        AddressFieldMappings.get().fillXTCIAddress(pVO, new AddressFieldMappings.Accessor() {
            @Override
            public String getFieldValue(final AddressFieldMappings.Mapping pMapping) {
                // Each mapped field's trimmed value has its blank lines collapsed before it goes
                // into the address.
                return removeEmptyLinesFromTemplate(FormAddress.this.getTrimmedOrEmptyFieldValue(FieldName.of(pMapping.layoutField)));
            }
        });

        pVO.fillNullWithEmptyStrings();

        pVO.setNo(0);
        pVO.setIsoCountry(getSelectedCountry().getId());
    }


    /**
     * Whether the user confirmed a recommended address as trusted in the dialog shown by
     * {@link #showRecommendationDialog(AddressError, Runnable)}. Reset by {@link #markOnException(Throwable, Runnable)}.
     *
     * @return true if the selected address was marked as trusted
     */
    public boolean isTrusted() {
        return mIsTrusted;
    }


    /**
     * Returns true when the failure is treated as an address error, whether or not a dialog
     * follows, and false when the caller must handle it some other way. Only the first address in
     * a UserUpdateResponse is inspected, and if it carries no error the method returns true
     * without a dialog. Without any addresses, error code 14 alone opens the dialog with a new
     * AddressError.
     */
    public boolean markOnException(Throwable pThrowable, final Runnable pOnDone) {
        mIsTrusted = false;

        if (pThrowable instanceof XTCIException) {
            XTCIException xtciException = (XTCIException) pThrowable;
            if (xtciException.getResponse() != null && xtciException.getResponse() instanceof UserUpdateResponse) {
                UserUpdateResponse userUpdateResponse = (UserUpdateResponse) xtciException.getResponse();
                if (userUpdateResponse.getContent() != null && userUpdateResponse.getContent().getAddresses() != null &&
                        userUpdateResponse.getContent().getAddresses().getAddresses() != null &&
                        userUpdateResponse.getContent().getAddresses().getAddresses().size() > 0) {
                    final AddressError errorObject = userUpdateResponse.getContent().getAddresses().getAddresses().get(0).getError();
                    if (errorObject == null) return true;
                    // The dialog is posted rather than shown directly, so it opens later from this
                    // view's message queue on the UI thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            showRecommendationDialog(errorObject, pOnDone);
                        }
                    });
                    return true;
                } else // No address in the response, decide by error code
                {
                    if (xtciException.getErrorcode() == 14) {
                        post(() -> showRecommendationDialog(new AddressError(), pOnDone));
                        return true;
                    }
                }
            }
        }

        return false;
    }


    /**
     * The dialog starts from a snapshot of the current fields. In the listener, a field is
     * overwritten only when getFieldValue returns non-null for it. pOnDone runs after the fields
     * are updated and mIsTrusted is set, and setFocusOrderOnErrors(false) is called last.
     */
    private void showRecommendationDialog(AddressError error, Runnable pOnDone) {
        Address a = new Address();
        getForm(a);
        DialogAddressRecommendations.createRecommendationDialog(getContext(), error, a,
                new DialogAddressRecommendations.OnRecommendationSelectedListener() {
                    @Override
                    public void onRecommendationSelected(final DialogAddressRecommendations.AddressRecommendation pSuggestedAddress) {
                        if (getFieldValue(FieldName.STREET) != null) {
                            setFieldValue(FieldName.STREET, pSuggestedAddress.getStreet());
                        }

                        if (getFieldValue(FieldName.CITY) != null) {
                            setFieldValue(FieldName.CITY, pSuggestedAddress.getCity());
                        }

                        if (getFieldValue(FieldName.ZIP) != null) {
                            setFieldValue(FieldName.ZIP, pSuggestedAddress.getZip());
                        }

                        if (pSuggestedAddress.isTrusted()) {
                            mIsTrusted = true;
                        }

                        if (pOnDone != null) {
                            pOnDone.run();
                        }
                        setFocusOrderOnErrors(false);
                    }
                }).create().show();
    }
}
