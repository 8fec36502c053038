/*
 * Implements the postcard recipient form. It copies addresses between the form fields and an
 * Address through AddressFieldMappings, validates input, and reacts to failed online address
 * checks. When a check fails, markOnException extracts the AddressError and posts a recommendation
 * dialog. Picking a recommendation writes street, city and zip back into the form, may set the
 * trusted flag, and runs the caller's retry action. mIsTrusted is shared between these steps and
 * is read by the menu bar after a re-check. The form can also be filled from a contact picked in
 * the device address book.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.menubars;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.ImageViewCompat;

import de.brilaro.android.core.app2.intent.IntentContact;
import de.brilaro.android.core.app2.service.ServiceIntentManager;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.DialogAddressRecommendations;
import de.brilaro.cewe.applib.core.ui.form.IFormValidate;
import de.brilaro.cewe.applib.core.ui.form.IFormViewModel;
import de.brilaro.cewe.applib.core.ui.form.model.FieldName;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.applib.postcard.R;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.model.AddressCheckResponse;
import de.brilaro.cewe.xtci.model.AddressError;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.core.i18n.CountryCode;

import java.util.Locale;

import std.Lang;
import std.Result;
import std.concurrent.Exec;
import std.services.Services;

public class ViewAddressPostcard extends BaseFormView implements IFormViewModel<Address>, IFormValidate
{
   /**
    * Set to true only when the user accepts a recommendation marked as trusted, and reset to false
    * at the start of every markOnException call.
    */
   private boolean mIsTrusted;


   public ViewAddressPostcard(UIController controller)
   {
      // Uses the private postcard address layout; both false flags go to BaseFormView as they
      // stand.
      super(controller, AddressType.POSTCARD_PRIVATE, false, false);
   }


   /**
    * Returns the given name when isoCountry is null, when no translation is found, or when the
    * translation equals the ISO code itself. Otherwise it translates the country into a locale
    * built from the XTCI client language and the ISO code; for example, client language de and
    * isoCountry FR give Locale("de", "FR").
    */
   private String getCountryNameInCountriesNativeLocale(String name,
                                                        String isoCountry)
   {
      if (isoCountry == null)
      {
         return name;
      }
      final Locale xtciLocale = mController.getCEWE()
                                           .getModule(CWMXTCIService.class)
                                           .getConfigurationAbstraction()
                                           .getXTCIClientData()
                                           .getLocale();
      final String countriesNativeLocaleString = xtciLocale.getLanguage();
      final Locale countriesLocale = new Locale(countriesNativeLocaleString, isoCountry);
      final String countryNameInCountriesNativeLocale = mController.getCEWE()
                                                                   .getModule(CWMResources.class)
                                                                   .getFactory()
                                                                   .getTranslationProvider()
                                                                   .translateToNative(CountryCode.getByCode(isoCountry), countriesLocale);
      if (countryNameInCountriesNativeLocale == null || isoCountry.equals(countryNameInCountriesNativeLocale))
      {
         return name;
      }

      return countryNameInCountriesNativeLocale;
   }


   @Override
   public boolean formValidates()
   {
      // Errors from an earlier attempt are cleared first, so only current problems are marked. On
      // failure, setFocusOrderOnErrors(true) is applied.
      resetErrors();

      boolean ok = validateFields();

      if (!ok)
      {
         setFocusOrderOnErrors(true);
      }
      return ok;
   }


   @Override
   public void getForm(Address address)
   {
      // Form strings are trimmed first, so the values copied below carry no surrounding blanks.
      trimAddressStrings();

      if (!isCompanyLayoutSelected())
      {
         address.setLayout("private");
      }
      else
      {
         address.setLayout("company");
      }

      // Each mapped layout field is read as a trimmed value, or an empty string, and stored into
      // the Address by its mapping.
      AddressFieldMappings.get().fillPPMAddress(address, new AddressFieldMappings.Accessor()
      {
         @Override
         public String getFieldValue(AddressFieldMappings.Mapping mapping)
         {
            return getTrimmedOrEmptyFieldValue(FieldName.of(mapping.layoutField));
         }
      });
      Country selectedCountry = getSelectedCountry();
      // The country name goes through the native-name lookup, while isoCountry keeps the selected
      // country's id unchanged.
      address.setCountry(getCountryNameInCountriesNativeLocale(selectedCountry.getName(),
              selectedCountry.getId()));
      address.setIsoCountry(selectedCountry.getId());
   }


   /**
    * Returns true when the selected country's id matches any country from the article provider. An
    * EntityNotFoundException or a NullPointerException, such as when no country is selected, is
    * printed and yields false.
    */
   public boolean isAddressInKeyaccountCountries()
   {
      Boolean ok = false;
      try
      {
         for (Country c : mController.getCEWE()
                                     .getModule(CWMResources.class)
                                     .getFactory()
                                     .getArticleProvider()
                                     .getCountries())
         {
            if (c.getId()
                 .equals(getSelectedCountry().getId()))
            {
               return true;
            }
         }
      }
      catch (EntityNotFoundException | NullPointerException e)
      {
         e.printStackTrace();
      }

      return ok;
   }


   @Override
   public void setForm(Address address)
   {
      resetErrors();

      // Only an explicit company layout switches the form; any other value leaves the current
      // layout as it is.
      if ("company".equals(address.getLayout()))
      {
         setCompanyLayout(true);
      }
      AddressFieldMappings.get().receivePPMAddress(address, new AddressFieldMappings.Setter()
      {
         @Override
         public void setFieldValue(AddressFieldMappings.Mapping mapping, String value)
         {
            // Mappings without a layout field have no form field, so they are skipped.
            if (mapping.layoutField != null)
            {
               ViewAddressPostcard.this.setFieldValue(FieldName.of(mapping.layoutField), value);
            }
         }
      });
      // The country is selected by the address's ISO code after all fields are set.
      setSelectedCountry(getFieldCountries().getByIso(address.getIsoCountry()));
   }


   /**
    * Returns true when the exception was handled, either by posting a dialog or by finding a null
    * error, and false when the caller must handle it. Errors are read from the first address entry
    * of an AddressCheckResponse; an entry with a null error counts as handled and shows no dialog.
    */
   public boolean markOnException(XTCIException e, Runnable afterApproval)
   {
      boolean result = false;
      mIsTrusted = false;
      if (e.getResponse() != null && e.getResponse() instanceof AddressCheckResponse)
      {
         AddressCheckResponse ex = (AddressCheckResponse) e.getResponse();
         if (ex.getContent() != null && ex.getContent()
                                          .getAddresses() != null && ex.getContent()
                                                                       .getAddresses()
                                                                       .getAddresses() != null && ex.getContent()
                                                                                                        .getAddresses()
                                                                                                        .getAddresses()
                                                                                                        .size() > 0)
         {

            final AddressError error = ex.getContent().getAddresses().getAddresses().get(0).getError();
            if (error == null)
            {
               return true;
            }
            // post defers the dialog to the view's message queue, so this method returns before
            // the dialog appears.
            post(new Runnable()
            {
               @Override
               public void run()
               {
                  showRecommendationDialog(error, afterApproval);
               }
            });
            result = true;
         }
         else if (e.getErrorcode() == 14 || e.getErrorcode() == 1002)
         {
            // Reached only for an AddressCheckResponse without address entries whose error code is
            // 14 or 1002. It shows the dialog with an empty AddressError.
            final AddressError error = new AddressError();
            post(new Runnable()
            {
               @Override
               public void run()
               {
                  showRecommendationDialog(error, afterApproval);
               }
            });
            return true;
         }
      }

      return result;
   }


   /**
    * Reads the current form into a new Address so the dialog can compare it with the
    * recommendations.
    */
   private void showRecommendationDialog(AddressError error, Runnable afterApproval)
   {
      Address ppmAddress = new Address();
      getForm(ppmAddress);

      DialogAddressRecommendations.createRecommendationDialog(getContext(), error, ppmAddress, recommendation -> {

         // Only street, city and zip are taken from the chosen recommendation; all other fields
         // stay as entered.
         setFieldValue(FieldName.STREET, recommendation.getStreet());
         setFieldValue(FieldName.CITY, recommendation.getCity());
         setFieldValue(FieldName.ZIP, recommendation.getZip());

         if (recommendation.isTrusted())
         {
            mIsTrusted = true;
         }

         // The retry runs after mIsTrusted is set, so the re-check it triggers sees the trusted
         // choice.
         if (afterApproval != null)
         {
            afterApproval.run();
         }
         setFocusOrderOnErrors(false);

      }).create().show();
   }


   public boolean isTrusted()
   {
      return mIsTrusted;
   }


   /**
    * Builds a 24 dp contacts icon, tinted with the action bar icon colour, on a transparent
    * background; tapping it opens the address book.
    */
   public View createActionBarOpenAddressBookButton()
   {
      ImageButton btn = new AppCompatImageButton(mController.getContext());
      btn.setImageDrawable(UtilDrawable.getSizedDrawable(getContext(), R.drawable.ico_common_contacts, UIProperties.dipToPix(24)));
      ImageViewCompat.setImageTintList(btn, getResources().getColorStateList(R.color.actionbar_icon_color));
      btn.setBackgroundColor(Color.TRANSPARENT);
      btn.setMaxHeight(UIProperties.GetMinSize());
      btn.setScaleType(ImageView.ScaleType.CENTER);
      btn.setPadding(0, UIProperties.GetPadding(), UIProperties.GetMargin(), UIProperties.GetPadding());

      btn.setOnClickListener(view -> openAddressbook());
      return btn;
   }


   public void openAddressbook()
   {
      // The contact picker uses the locale from the setup configuration, not the form's locale.
      Locale formLocale = mController.getCEWE().getModule(CWMSetup.class).getConfiguration().getLocale();
      // Obtains the permission and intent services once, picks a contact, and handles the result
      // on the main thread.
      Services.runOnce(mController, ServicePermissions.class, ServiceIntentManager.class, (servicePermissions1, serviceIntentManager) -> IntentContact.pickContact(servicePermissions1, serviceIntentManager, formLocale).whenDone(Exec.inMain(), stdResult -> {
         if (stdResult.isOk())
         {
            de.brilaro.android.core.geo.Address address = stdResult.get();
            // Errors are cleared because the fields are replaced; each field listed below is
            // overwritten with the contact's value.
            resetErrors();

            setFieldValue(FieldName.FIRSTNAME, address.getFirstname());
            setFieldValue(FieldName.LASTNAME, address.getLastname());
            setFieldValue(FieldName.ZIP, address.getPostalCode());
            setFieldValue(FieldName.CITY, address.getCity());
            setFieldValue(FieldName.STREET, address.getEntireStreet());
            setFieldValue(FieldName.COMPANY, address.getCompany());
            // Uses the country list's name when the contact's address maps to a list entry, and
            // otherwise the contact's own country text.
            Country entry = getFieldCountries().getByAddress(address);
            if (entry != null)
            {
               setFieldValue(FieldName.COUNTRY, entry.getName());
            }
            else
            {
               setFieldValue(FieldName.COUNTRY, address.getCountry());
            }
         }
         else
         {
            // A failed pick is only logged, and the form stays unchanged.
            Lang.println("failed to get address: {}", stdResult.getErr());
         }

         return Result.none();
      }));

   }
}
