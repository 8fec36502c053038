/*
 * Provides the editor menu bar for an address text area and lets the user enter a postcard
 * recipient in a fullscreen dialog. The edit button and the inherited edit() both open the same
 * dialog. That dialog wraps a fresh ViewAddressPostcard form, prefills it from the selected area
 * unless the stored address is a placeholder, and offers an address book button. On confirm, the
 * form is validated and read into an Address. The address is then either accepted directly or sent
 * to an asynchronous online check, whose result decides the status passed to the listener.
 * mDlgAddress is non-null while the dialog is open; it blocks a second dialog and lets check
 * results that arrive after closing be dropped.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.menubars;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.cewe.applib.core.GlobalConfig;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.AbsMenuBar;
import de.brilaro.cewe.applib.postcard.R;
import de.brilaro.cewe.postcard.UtilPostcard;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.model.AddressCheckResponse;
import de.brilaro.cewe.xtci.model.AddressCheckResponseContent;
import de.brilaro.cewe.xtci.model.AddressError;
import de.brilaro.cewe.xtci.model.Addresses;
import de.brilaro.cewe.xtci.model.ErrorCode;
import de.brilaro.cewe.xtci.model.Head;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Locale;

class MenuBarAddress extends AbsMenuBar<AreaHtmlWithAddress>
{
   /**
    * Receives each accepted address. While it is null, an accepted address still closes the dialog
    * but is not passed on.
    */
   private MenuBarAddressListener mListenerPostcardAddress;

   /**
    * The open address dialog, or null. It is assigned when the dialog is created and cleared by
    * the dialog's dismiss listener.
    */
   private Dialog mDlgAddress;


   public MenuBarAddress(UIS_Editor screen, CWProject<? extends ProjectDocument> project)
   {
      super(screen, project);
      addButton(R.drawable.icon_content_edit,
              R.string.dlg_edit_address).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            openAddressDialog();
         }
      });

   }


   @Override
   protected void edit()
   {
      openAddressDialog();
   }


   private void openAddressDialog()
   {
      // Prevents a second dialog from opening while one is still showing, for example after a
      // quick double tap.
      if (mDlgAddress != null)
      {
         return;
      }

      int pad = UIProperties.GetPadding();
      int htmlTextPadding = pad;

      LinearLayout ll = new LinearLayout(getContext());
      ll.setOrientation(LinearLayout.VERTICAL);
      ll.setPadding(htmlTextPadding, htmlTextPadding, htmlTextPadding, htmlTextPadding);

      // A new form view is built for each dialog, so unsaved input from an earlier dialog is lost;
      // only the area's stored address is restored below.
      final ViewAddressPostcard viewAddressPostcard = new ViewAddressPostcard(mController);

      ll.addView(viewAddressPostcard,
              new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                      LinearLayout.LayoutParams.WRAP_CONTENT));

      LayoutInflater inflater = LayoutInflater.from(getContext());
      Button okBtn = (Button) inflater.inflate(de.brilaro.cewe.applib.core.R.layout.raised_button, ll, false);
      okBtn.setText(de.brilaro.cewe.applib.core.R.string.libcewe1_formtrustme_use_address);

      okBtn.setPadding(0, UIProperties.GetMargin(), 0, UIProperties.GetMargin());

      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.setMargins(0, UIProperties.dipToPix(10), 0, 0);

      ll.addView(okBtn, layoutParams);

      // draw previous dialog input
      Address a = mSelectedArea.getAddress();
      // A placeholder address is not copied into the form, so the fields start empty instead of
      // showing placeholder values.
      if (!mSelectedArea.isPlaceholderAddress())
      {
         viewAddressPostcard.setForm(a);
      }

      // Confirm goes through onClickOkButton, which dismisses the dialog only once the address is
      // accepted.
      okBtn.setOnClickListener(view -> {
         onClickOkButton(viewAddressPostcard);
      });

      // The action bar's custom ok slot holds the address book button, and the next action also
      // opens the address book. Back dismisses the dialog, and the dismiss listener resets
      // mDlgAddress so a later dialog can open.
      mDlgAddress = UtilDialog.createFullscreenWrapped(mController, ll, getResources().getString(R.string.adr_postcard_enter_address), 0.8f)
                              .setCustomActionBarOkButton(viewAddressPostcard.createActionBarOpenAddressBookButton())
                              .setNextButtonListener(dialog -> viewAddressPostcard.openAddressbook())
                              .setBackButtonListener(dialog -> {
                                 if (mDlgAddress != null)
                                 {
                                    mDlgAddress.dismiss();
                                 }
                              })
                              .setOnDismissListener(((dialog, userClick) -> mDlgAddress = null))
                              .create().show();


   }


   /**
    * Writes every address field to the debug log on one line.
    */
   private void printAddressPostcard(Address ppmAddress)
   {
      Log.d(getClass(),
              "### Address on postcard >>>   street:" + ppmAddress.getStreet() + ", citypart:" + ppmAddress.getCityPart() + ", " + "city:" + ppmAddress.getCity() + ", zipcode:" + ppmAddress.getZip() + ", country:" + ppmAddress.getCountry() + ", iso:" + ppmAddress.getIsoCountry() + ", " + "province:" + ppmAddress.getStateProvince() + ", layout:" + ppmAddress.getLayout());
   }


   /**
    * Also runs as the retry action after the user approves a recommendation, so it re-validates
    * and re-reads the form every time.
    */
   private void onClickOkButton(ViewAddressPostcard viewAddressPostcard)
   {
      if (!viewAddressPostcard.formValidates())
      {
         return;
      }

      Address adrPPM = new Address();
      viewAddressPostcard.getForm(adrPPM);
      printAddressPostcard(adrPPM);
      // Evaluated once before the async call, so the callback uses the country that was selected
      // when the user confirmed.
      final boolean isAddressInKeyaccountCountries = viewAddressPostcard.isAddressInKeyaccountCountries();

      // When the online check is disabled, the address is accepted as Trusted at once, even if its
      // country is a key account country.
      if (GlobalConfig.DISABLE_POSTCARD_ONLINE_ADDRESS_CHECK)
      {
         mDlgAddress.dismiss();

         if (mListenerPostcardAddress != null)
         {
            mListenerPostcardAddress.onAddAddress(adrPPM, viewAddressPostcard.getCurrentLocale(), AddressEnums.Status.Trusted);
         }
      }
      else
      {
         // convert the PPM address into the keyaccount-compatible format
         de.brilaro.cewe.xtci.model.Address adrECC = UtilPostcard.convertAddresses(adrPPM);
         adrECC.fillNullWithEmptyStrings();
         // Starts the asynchronous check through the XTCI module. The interceptor passes an
         // XTCIException, whether thrown directly or as the cause, to markOnException, and returns
         // true only when markOnException reports that it handled it.
         mController.getFutureManager()
                    .prepare(mController.getCEWE()
                                        .getModule(CWMXTCIService.class)
                                        .getXTCI()
                                        .checkAddressAsync(adrECC))
                    .setThrowableInterceptor(new FutureManager.FailedFutureInterceptor()
                    {
                       @Override
                       public boolean intercept(ListenableFuture<?> future, Throwable throwable)
                       {
                          // act on client error
                          if (throwable instanceof XTCIException)
                          {
                             XTCIException ex = (XTCIException) throwable;
                             // markOnException returns false when the response holds no usable
                             // address error, so the cause is still tested below.
                             if (viewAddressPostcard.markOnException(ex, () -> onClickOkButton(viewAddressPostcard)))
                             {
                                return true;
                             }
                          }
                          if (throwable.getCause() instanceof XTCIException)
                          {
                             return viewAddressPostcard.markOnException((XTCIException) throwable.getCause(), () -> onClickOkButton(viewAddressPostcard));
                          }

                          // don't care of any other error on client side
                          return false;
                       }
                    })
                    .attach()
                    .addCallback(new PostFutureCallback<AddressError>()
         {
            @Override
            protected void onCompleted(AddressError result)
            {
               if (mDlgAddress == null)
               {
                  // the dialog was closed meanwhile, so there is nothing to apply the result to
                  return;
               }
               // Code 0 means the check passed. The status is Verified only when the country is
               // one of the key account countries; otherwise it is Trusted.
               if (result.getCode() == 0)
               {
                  // address okay
                  AddressEnums.Status status = isAddressInKeyaccountCountries ? AddressEnums.Status.Verified : AddressEnums.Status.Trusted;
                  mDlgAddress.dismiss();
                  if (mListenerPostcardAddress != null)
                  {
                     mListenerPostcardAddress.onAddAddress(adrPPM, viewAddressPostcard.getCurrentLocale(), status);
                  }
               }
               else
               {
                  // invalid address
                  if (viewAddressPostcard.isTrusted())
                  {
                     AddressEnums.Status status = AddressEnums.Status.Trusted;
                     mDlgAddress.dismiss();
                     if (mListenerPostcardAddress != null)
                     {
                        mListenerPostcardAddress.onAddAddress(adrPPM, viewAddressPostcard.getCurrentLocale(), status);
                     }

                  }
                  else
                  {
                     // Wraps the returned AddressError in a synthetic AddressCheckResponse with
                     // exactly one address entry and a head carrying the error code.
                     // markOnException can then take the same path it uses for thrown check errors
                     // and show the recommendation dialog.
                     final Addresses addresses;
                     AddressCheckResponse addressCheckResponse = new AddressCheckResponse();
                     addressCheckResponse.setContent(new AddressCheckResponseContent());
                     addresses = new Addresses();
                     addressCheckResponse.getContent().setAddresses(addresses);

                     addresses.setAddresses(new ArrayList<>());
                     addresses.getAddresses().add(new de.brilaro.cewe.xtci.model.Address());
                     addresses.getAddresses().get(0).setError(result);
                     addresses.getAddresses().get(0).getError().setStreets(result.getStreets());
                     addresses.getAddresses().get(0).getError().setCities(result.getCities());
                     addresses.getAddresses().get(0).getError().setZips(result.getZips());

                     addressCheckResponse.setHead(new Head());
                     addressCheckResponse.getHead().setErrorcode(new ErrorCode(result.getCode()));
                     addressCheckResponse.getHead().setErrortext(new InnerElementString(""));

                     XTCIException ex = new XTCIException(addressCheckResponse, null);
                     viewAddressPostcard.markOnException(ex, () -> onClickOkButton(viewAddressPostcard));
                  }
               }
            }
         });
      }
   }


   public void setListenerPostcardAddress(MenuBarAddressListener listener)
   {
      mListenerPostcardAddress = listener;
   }


   /**
    * Called once per accepted address, after the dialog has been dismissed, with the form's
    * current locale and a status of Trusted or Verified.
    */
   public interface MenuBarAddressListener
   {
      void onAddAddress(Address address, Locale locale, AddressEnums.Status status);
   }
}
