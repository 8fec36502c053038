/*
 * Builds a developer editor for every entry of a TypedMap configuration model and shows it in a
 * dialog that commits the edits. setModel resets the change flags and calls rebuildUI. rebuildUI
 * groups entries under four configuration abstractions and lists leftover keys under "others".
 * addEntry wraps each entry in a bevel panel with its description, a reset button and an input
 * chosen by getType. The input listeners write each edit straight into the entry and record per
 * key whether it changed, and showAsDialog's Save button reads these flags through
 * hasConfigChanged before committing the model.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWCCustomization;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.views.ViewPanelBevel;
import de.brilaro.cewe.resources.module.CWCResources;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.core.collections.TypedMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ViewDeveloperConfigEditor extends LinearLayout {
    /**
     * Set only by setModel and read by every build method, so setModel must run before the view is
     * shown.
     */
    private TypedMap mModel;
    /**
     * Input kinds returned by getType: 0 is a text field, 1 a checkbox and 2 a read-only date
     * field.
     */
    private static final int VBool = 1;
    private static final int VDate = 2;
    private static final int VString = 0;
    /**
     * Per-key flag of whether the last edit differed from what the entry held before it. setModel
     * creates it with every model key set to false, and hasConfigChanged needs it to be non-null.
     */
    private Map<String, Boolean> mHasConfigChanged;

    public ViewDeveloperConfigEditor(Context context) {
        super(context);
    }

    public void setModel(TypedMap model) {
        mModel = model;
        mHasConfigChanged = new HashMap<>();
        for (String key : mModel.keySet()) {
            mHasConfigChanged.put(key, false);
        }
        rebuildUI();
    }

    /**
     * Each call builds four new abstractions over the same model, so rebuildUI shows these
     * sections in this order every time.
     */
    private List<AbsCWConfigAbstraction> getConfigurations() {
        List<AbsCWConfigAbstraction> res = new ArrayList<>();
        res.add(new CWCCustomization(mModel));
        res.add(new CWMSetup.CWCSetup(mModel));
        res.add(new CWCXTCIService(mModel));
        res.add(new CWCResources(mModel));
        return res;
    }

    /**
     * Removing all views first lets a reset call this again without stacking duplicates. Keys
     * shown under an abstraction are gathered in abs, so the closing "others" section lists only
     * the model keys that no abstraction's getKeys returned.
     */
    private void rebuildUI() {
        setOrientation(VERTICAL);
        removeAllViews();
        Set<String> abs = new TreeSet<>();
        for (AbsCWConfigAbstraction cwConfigAbstraction : getConfigurations()) {
            TextView textView = new TextView(getContext());
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setText(cwConfigAbstraction.getAbstractionName());
            addView(textView);

            for (String key : cwConfigAbstraction.getKeys()) {
                TypedMap.Entry e = cwConfigAbstraction.getEntry(key);
                abs.add(key);
                addEntry(e, key);
            }
        }

        TextView textView = new TextView(getContext());
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText(("others"));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(textView);

        for (String crc : mModel.keySet()) {
            if (!abs.contains(crc)) {
                addEntry(mModel.getEntry(crc), crc);
            }
        }
    }

    /**
     * Each entry gets a row with the reset button pinned right and the description left of it,
     * with the input field below, all inside a bevel panel captioned with the entry name.
     */
    private void addEntry(final TypedMap.Entry entry, String key) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout rl = new RelativeLayout(getContext());
        Button w = new Button(getContext());
        // The id lets the title's LEFT_OF rule refer to the button, so the text stops before it.
        w.setId(0xf09);
        w.setText("reset");
        w.setEnabled(makesSenseToReset(entry));
        w.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writing the default and rebuilding the whole view refreshes both this field and
                // the enabled state of the reset button.
                entry.setValue(entry.getDefaultValue());
                rebuildUI();
            }
        });
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rl.addView(w, rlp);

        TextView title = new TextView(getContext());
        title.setTypeface(null, Typeface.ITALIC);
        String desc = entry.getDescription();
        // E.g. no description and a default of "true" gives "The default value is 'true'"; a null
        // default prints as 'null'.
        String defS = "The default value is '" + entry.getDefaultValue() + "'";

        title.setText(desc != null ? desc + " " + defS : defS);
        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.addRule(RelativeLayout.LEFT_OF, w.getId());
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        rl.addView(title, rlp);
        linearLayout.addView(rl);

        linearLayout.addView(createInputField(entry, key));

        ViewPanelBevel layout = new ViewPanelBevel(getContext());
        layout.setCaption(entry.getName());
        layout.addView(linearLayout);
        layout.setBevelColor(0xff79bfe9);
        layout.setCaptionColor((0xff000000));
        layout.setCaptionSize(UIProperties.dipToPix(10));
        addView(layout);
    }

    /**
     * Returns true only when a value is set and differs from the default. Both null or equal
     * strings give false, value "a" with default "b" gives true, and a null value with any default
     * gives false.
     */
    private boolean makesSenseToReset(TypedMap.Entry e) {
        String a = e.getValue();
        String b = e.getDefaultValue();

        if (a == b) {
            return false;
        }
        if (a != null && a.equals(b)) {
            return false;
        }

        if (a != null) {
            return true;
        }

        return false;
    }

    private View createInputField(TypedMap.Entry entry, String key) {
        switch (getType(entry)) {
            case VBool:
                AppCompatCheckBox checkBox = new AppCompatCheckBox(getContext());
                checkBox.setChecked(entry.getBoolean(false));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Compares against the entry's boolean before it is overwritten, and each
                        // toggle writes through. So checking and then unchecking compares true
                        // with false and leaves the key flagged.
                        if (entry.getBoolean(false) != b) {
                            mHasConfigChanged.put(key, true);
                        } else {
                            mHasConfigChanged.put(key, false);
                        }
                        entry.setBoolean(b);
                    }
                });
                return checkBox;
            case VDate:
                EditText editable = new EditText(getContext());
                // Dates are shown read-only through Date.toString and are never written back.
                editable.setEnabled(false);
                if (entry.getDerivedValue() != null) {
                    editable.setText(entry.getDate().toString());
                }
                return editable;
            case VString:
            default:
                EditText editText = new EditText(getContext());
                if (entry.getDerivedValue() != null) {
                    editText.setText(entry.getDerivedValue());
                }
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String text = editable.toString();
                        // The new text is compared with the derived value read before setValue;
                        // with no derived value the key is marked unchanged whatever is typed.
                        String derivedValue = entry.getDerivedValue();
                        if (derivedValue != null) {
                            if (!text.equals(derivedValue)) {
                                mHasConfigChanged.put(key, true);
                            } else {
                                mHasConfigChanged.put(key, false);
                            }
                        } else {
                            mHasConfigChanged.put(key, false);
                        }

                        entry.setValue(text);
                    }
                });
                return editText;
        }
    }

    /**
     * Matches the entry's type name: java.lang.Boolean or boolean gives VBool and java.util.Date
     * gives VDate. Any other name, including an unknown one, falls back to VString.
     */
    private int getType(TypedMap.Entry entry) {
        if (Boolean.class.getName().equals(entry.getTypeName()) || boolean.class.getName().equals(entry.getTypeName())) {
            return VBool;
        } else if (Date.class.getName().equals(entry.getTypeName())) {
            return VDate;
        }
        return VString;
    }

    /**
     * True if at least one key's last edit was flagged as a change; reset clicks leave these flags
     * untouched.
     */
    public boolean hasConfigChanged() {
        return mHasConfigChanged.containsValue(true);
    }

    /**
     * Edits are written into the configuration's entries as they happen, so Save only dismisses
     * the dialog, warns about a restart when hasConfigChanged is true, and commits. An IOException
     * from commit is rethrown unchecked.
     */
    public static Dialog showAsDialog(Context context, CWMConfiguration config) {
        ViewDeveloperConfigEditor cfged = new ViewDeveloperConfigEditor(context);
        cfged.setModel(config.getConfiguration());
        DialogBuilderContent builder = Dlg.buildContent(context);
        builder.setTitle(TextRes.from("Configuration - keep hands off"));
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(cfged);
        builder.setContent(scrollView);
        builder.addButton(TextRes.from("Save"), new de.brilaro.android.core.ui.dialogs.OnClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                if (cfged.hasConfigChanged()) {
                    Toast.makeText(context, "You must restart the Application for the changes to take effect.", Toast.LENGTH_LONG).show();
                }
                try {
                    config.commit();
                } catch (IOException e) {

                    throw new RuntimeException(e);
                }
            }
        });
        return builder.create().show();
    }

}
