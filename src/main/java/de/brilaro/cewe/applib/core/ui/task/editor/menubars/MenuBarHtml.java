/*
 * Context menu bar for HTML text areas. initUI adds, in this order, background colour, edit text,
 * change font, signature drawing, border, z-order and delete buttons. Text is edited in an
 * AlertDialog whose EditText is filled through HtmlTextEditorPPM; OK passes the new text to
 * MenuBarHtmlListener.onTextChanged, and every dismissal is reported through onEditorClosed.
 * updateButtons extends the base rules: areas restricted to FIXED_CONTENT_VARIABLE_BACKGROUND show
 * the background-colour button and hide edit, remove and signature.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.PaintAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.draw.DrawController;
import de.brilaro.cewe.applib.core.ui.views.colorpicker.ViewColorTable;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.List;

class MenuBarHtml extends AbsMenuBar<AreaHtml> {
    private ViewIconTextFixedWidth mBtnHandWriting;
    private ViewIconTextFixedWidth mBtnSignature;
    private ViewIconTextFixedWidth mBtnChangeFont;
    private ViewIconTextFixedWidth mBtnBackground;
    private RecentColorController mRecentColorController;
    private MenuBarHtmlListener mListenerHtml;

    public MenuBarHtml(UIS_Editor editor, CWProject<? extends ProjectDocument> project) {
        super(editor, project);

        mRecentColorController = editor.getRecentColorController();
        initUI();
    }

    @Override
    protected void edit() {
        showTextEditor();
    }

    protected void initUI() {
        // The multi-colour backgrounds are fetched once here and reused for every colour dialog
        // opened later.
        final List cwColors = mEditor.getController().getCEWE()
                .getModule(CWMResources.class).getFactory().getBackgroundProvider().getMultiColorBackgrounds();
        mBtnBackground = addButton(R.drawable.ic_format_color_fill_white_48dp, R.string.pen_settings_color);
        mBtnBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The area's current colour is preselected in the colour table.
                final int color = mSelectedArea.getBackgroundColor();
                final ViewColorTable table = new ViewColorTable(mEditor.getController(), color, cwColors, mEditor.getRecentBackgroundColorController());
                Dlg.buildContent(mEditor.getContext())
                        .setContent(table)
                        .disableScrollView()
                        .setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxWidthHeight(UIProperties.dipToPix(600),
                                UIProperties.dipToPix(600)))
                        .setTitle(R.string.pb_choose_color)
                        .addButton(TextRes.from(R.string.no_background), new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                // No background sets a transparent colour, and invalidate makes
                                // the engine redraw the area.
                                mSelectedArea.setBackgroundColor(Color.TRANSPARENT);
                                mEditor.getPrjEngineCtrl().invalidate();
                                dialog.dismiss();
                            }
                        })
                        .addButtonOk((final Dialog dialog) -> {
                            // OK applies the chosen colour and records it in both the general
                            // recent-colour list and the background recent-colour list.
                            final CWColor selectedColor = table.getColor();
                            mSelectedArea
                                    .setBackgroundColor(selectedColor.getColor());

                            mEditor.getRecentColorController().addColor(
                                    selectedColor.getColor());
                            mEditor.getRecentBackgroundColorController().addColor(selectedColor.getColor());

                            mEditor.getPrjEngineCtrl().invalidate();
                            dialog.dismiss();
                        })
                        .create().show();
            }
        });

        mBtnHandWriting = addButton(R.drawable.icon_content_keyboard,
                R.string.button_edit);
        mBtnHandWriting.setOnClickListener((v) -> {
            showTextEditor();
        });

        mBtnChangeFont = addButton(
                R.drawable.icon_font_changefont,
                R.string.dlg_edit_font);
        mBtnChangeFont.setOnClickListener((v) -> {
            mListenerHtml.onChangeFontSettings(mSelectedArea);
        });

        mBtnSignature = addButton(R.drawable.icon_content_handwriting,
                R.string.pb_hint_emptytext_signature_2);
        mBtnSignature.setOnClickListener((v) -> {
            if (mListenerHtml != null) {
                mListenerHtml.onAreaDraw(mSelectedArea);
            }
            mEditor.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventPaint(PaintAction.TEXT);
        });

        addButtonAreaBorder();

        addButtonAreaUp();
        addButtonAreaDown();
        addButtonRemArea();
        // This must follow addButtonRemArea, because setBtnRemoveText casts mBtnRemove.
        setBtnRemoveText(R.string.editor_contextmenu_delete);

    }

    @Override
    protected void updateButtons() {
        if (mSelectedArea == null) {
            return;
        }

        // The base runs first so that the restriction branch below can override the remove-button
        // visibility the base set to VISIBLE.
        super.updateButtons();


        // The signature button shows only when drawing is supported and the area is not
        // fixed-content.
        boolean canDraw = DrawController.isDrawingSupported();
        // This label replaces the button_edit text the button was created with, on every refresh.
        mBtnHandWriting.setText(R.string.pb_hint_emptytext_signature_1);
        if (mSelectedArea.getArea().getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND)) {
            mBtnHandWriting.setVisibility(GONE);
            mBtnBackground.setVisibility(VISIBLE);
            mBtnRemove.setVisibility(GONE);
            canDraw = false;
        } else {
            mBtnHandWriting.setVisibility(VISIBLE);
            mBtnBackground.setVisibility(GONE);
            mBtnRemove.setVisibility(VISIBLE);
        }

        if (canDraw) {
            mBtnSignature.setVisibility(VISIBLE);
        } else {
            mBtnSignature.setVisibility(GONE);
        }

        // always visible
        mBtnChangeFont.setVisibility(VISIBLE);
    }

    /**
     * Edits the area that is selected at the moment the dialog opens. The field is 2/3 of the
     * screen width on phones and half otherwise: on a 1080 px wide screen that is 720 or 540 px,
     * shown as five lines, multi-line with capitalised sentences.
     */
    private void showTextEditor() {
        final AreaHtml area = mSelectedArea;
        final EditText editText = new EditText(getContext());
        final DisplayMetrics displayMetrics = getContext().getResources()
                .getDisplayMetrics();

        editText.setLines(5);
        final int dialogWidth = UIProperties.IsScreenSmarphone() ? (displayMetrics.widthPixels * 2) / 3
                : displayMetrics.widthPixels / 2;
        editText.setWidth(dialogWidth);
        editText.setSingleLine(false);
        editText.setGravity(Gravity.TOP);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        editText.setText(HtmlTextEditorPPM.editHTML(area).getText());

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(editText)
                .setPositiveButton(R.string.button_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListenerHtml != null) {
                            mListenerHtml.onTextChanged(editText.getText().toString());
                            // Buttons are refreshed only when a listener received the new text.
                            updateButtons();
                        }
                        dialog.dismiss();
                    }
                }).create();

        // This runs on OK and on cancel alike. It notifies the listener, detaches the EditText
        // from its parent and then unregisters itself.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                if (mListenerHtml != null) {
                    mListenerHtml.onEditorClosed();
                }
                ((ViewGroup) editText.getParent()).removeAllViews();
                dialog.setOnDismissListener(null);

            }
        });
        dialog.show();
        // The window exists only after show; adjust-resize shrinks the dialog instead of letting
        // the keyboard cover it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Posting waits until the EditText is attached in the shown dialog before it takes focus
        // and the keyboard is requested.
        editText.post(() -> {
            editText.requestFocus();
            InputMethodManager imgr = (InputMethodManager) mController.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    public void setListenerHtml(MenuBarHtmlListener listenerHtml) {
        mListenerHtml = listenerHtml;
    }


    /**
     * onTextChanged gets the plain edited text; onEditorClosed follows every dismissal of the text
     * dialog.
     */
    public static interface MenuBarHtmlListener {

        void onChangeFontSettings(AreaHtml area);

        void onAreaDraw(AreaHtml selectedArea);

        void onTextChanged(String s);

        void onEditorClosed();
    }
}
