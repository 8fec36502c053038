/*
 * Shows a dialog with an HTML message about an element snapping to a border and a checkbox, then
 * reports the checkbox state to the caller when the dialog closes.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.cewe.applib.core.R;

/**
 * Create a dialog to inform the customer that an element snapped to a border
 */

class DialogBorderSnapped
{
  private CheckBox mCheckBox;

  /**
   * The instance is not kept; the dialog's listeners hold the only references to it.
   */
  public static void show(Context ctx, IDialogBorderSnapped captor)
  {
    new DialogBorderSnapped(ctx, captor);
  }

  private DialogBorderSnapped(Context ctx, final IDialogBorderSnapped captor)
  {
    // createContentView runs while the dialog is being built, so mCheckBox is set before any
    // dismissal can read it.
    Dlg.buildContent(ctx)
       .setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxWidth(UIProperties.dipToPix(450)))
       .setContent(createContentView(ctx))
       .addButtonOk(new OnClickListener()
       {
         @Override
         public void onClick(Dialog dialog)
         {
           dialog.dismiss();
         }
       })
       .setOnDismissListener(new Dialog.ListenerOnDismiss()
       {
         @Override
         public void onDismiss(Dialog dismissedDialog, boolean cancelled)
         {
           // Runs for any dismissal, including the OK button, and ignores the cancelled flag, so
           // the caller receives the checkbox state in every case.
           captor.onCloseDialog(mCheckBox.isChecked());
         }
       })
       .create()
       .show();
  }

  private View createContentView(Context ctx)
  {
    LinearLayout layout = new LinearLayout(ctx);
    layout.setOrientation(LinearLayout.VERTICAL);

    TextView txt = new TextView(ctx);
    txt.setText(Html.fromHtml(ctx.getString(R.string.pb_bordersnapmessage)));
    layout.addView(txt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    mCheckBox = new AppCompatCheckBox(ctx);
    mCheckBox.setText(R.string.dlg_snapping_border_checkbox);
    layout.addView(mCheckBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return layout;
  }


  /**
   * Callback for the dialog's owner; checked is true when the user ticked the box.
   */
  public interface IDialogBorderSnapped
  {
    void onCloseDialog(boolean checked);
  }
}
