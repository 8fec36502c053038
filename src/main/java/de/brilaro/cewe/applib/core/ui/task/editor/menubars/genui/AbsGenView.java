/*
 * Builds a settings panel for a model object from its properties. setModel stores the model and
 * calls resetUI, which wraps the model in a PropertySet, asks the getUIProperties hook for the
 * controls to show, clears all child views and hands this view to the abstract buildView.
 * Subclasses usually call addViewsFromUIProperties there, optionally inside the scrolling
 * container from addViewScrollView, to turn each UIProperty into a slider, a checkbox, or a slider
 * with a checkbox. Every edit writes straight into the property, calls the UIProperty's change
 * teller, then passes the model to the registered settings listener.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.property.PropertySet;
import de.brilaro.property.PropertyWithRange;
import de.brilaro.property.PropertyWrite;
import de.brilaro.property.range.RangeNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic View
 *
 * @param <Settings> type of the underlying model
 */
public abstract class AbsGenView<Settings> extends LinearLayout {

    // relative distance around the default value within which the slider snaps to it
    private static final float SNAP_VALUE_DELTA = 0.06f;


    /**
     * Null until resetUI runs, so addViewsFromUIProperties may only be used from buildView or
     * later.
     */
    private List<UIProperty> mUiProperties;
    private PropertySet mProperties;

    /**
     * The model handed to the settings listener on every change made through the controls.
     */
    private Settings mSettings;

    /**
     * Receives the whole model after any slider or checkbox edit, not just the value that changed.
     */
    public static interface ListenerSettingsChanged<Settings> {
        void onSettingsChanged(Settings settings);
    }

    private ListenerSettingsChanged<Settings> mListenerSettingsChanged;

    public AbsGenView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }


    /**
     * A ScrollView takes a single child, so controls go into the returned vertical layout rather
     * than into the ScrollView itself, and they scroll together.
     */
    protected final LinearLayout addViewScrollView(LinearLayout root) {
        ScrollView rootScrollView = new ScrollView(getContext());
        root.addView(rootScrollView);
        LinearLayout lnrLayout = new LinearLayout(getContext());
        lnrLayout.setOrientation(LinearLayout.VERTICAL);
        rootScrollView.addView(lnrLayout);

        return lnrLayout;
    }


    /**
     * Checks the Type of the UIPropertyType and adds the corresponding View to the root container.
     */
    protected final void addViewsFromUIProperties(LinearLayout root) {
        // Controls are added in list order, so the order returned by getUIProperties is the order
        // shown on screen.
        for (final UIProperty uiProperty : mUiProperties) {
            switch (uiProperty.getType()) {
                case ONLY_SLIDER:
                    addSlider(root, uiProperty);
                    break;
                case ONLY_SWITCH:
                    addSwitch(root, uiProperty);
                    break;
                case SLIDER_AND_SWITCH:
                    addSliderWithSwitch(root, uiProperty);
                    break;
                default:
                    // All three enum values are handled above, so this branch is reached only if
                    // UIPropertyType gains a value with no matching builder.
                    throw new InternalError();
            }
        }
    }

    public Settings getSettings() {
        return mSettings;
    }

    /**
     * UIProperties to show to the user. In here define the properties you want to add to the FilterOverlay or TextOverly.
     *
     * @param props All properties which are in an PropertySet
     * @return list with UIProperties
     */
    protected List<UIProperty> getUIProperties(PropertySet props) {
        // The base version returns an empty list, so a subclass that does not override this gets
        // no generated controls.
        return new ArrayList<UIProperty>(0);
    }

    /**
     * Sets the underlying model. Then do reset UI.
     */
    public void setModel(Settings set) {
        this.mSettings = set;
        // The model is stored before the rebuild so that listeners fired from the new controls
        // already receive the new model.
        resetUI(set);
    }


    /**
     * resets/rebuild the UI
     */
    protected void resetUI(Object set) {
        //here you get all properties
        mProperties = PropertySet.create(set);
        // The subclass hook receives the fresh PropertySet, so the UIProperties it returns point
        // at properties of the current model.
        mUiProperties = getUIProperties(mProperties);

        // Clears the controls of the previous model before buildView adds the new ones; without
        // this, each setModel would add another set of controls.
        removeAllViews();

        buildView(this);
    }

    /**
     * White 12sp label at full width, returned so a slider can later rewrite its text with the
     * current value.
     */
    private TextView addTitle(LinearLayout root, String labelText) {
        TextView label = new TextView(getContext());
        label.setText(labelText);

        label.setTextColor(Color.WHITE);
        label.setTextSize(12f);

        root.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return label;
    }


    /**
     * The title is added only when the name is non-empty; otherwise titleView stays null and
     * configureSeekbar never shows the value text.
     */
    private void addSlider(LinearLayout root, final UIProperty uiProperty) {
        TextView titleView = null;
        String labelText = "";
        if (uiProperty.getName().length() != 0) {
            labelText = uiProperty.getName();
            if (uiProperty.isValueShown()) {
                labelText += ": ";
            }
            titleView = addTitle(root, labelText);

        }
        SeekBar seekBar = new SeekBar(getContext());
        configureSeekbar(labelText, titleView, seekBar, uiProperty.getSliderProperty(), uiProperty.isSliderEnabled(), uiProperty.isValueShown(), uiProperty.getValueString(), uiProperty);
        // For a plain slider there is no switch, so isSliderEnabled is true and this gives the
        // same state that configureSeekbar already set.
        seekBar.setEnabled(uiProperty.isInitiallyEnabled());
        LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        seekBarParams.bottomMargin = UIProperties.GetMargin();
        root.addView(seekBar, seekBarParams);
    }

    private void addSwitch(LinearLayout root, final UIProperty uiProperty) {
        final String labelText = uiProperty.getName();
        final CheckBox checkBox = new AppCompatCheckBox(getContext());
        checkBox.setText(labelText);
        checkBox.setTextColor(Color.WHITE);
        checkBox.setTextSize(12f);
        checkBox.setButtonDrawable(R.drawable.btn_check_holo_dark);
        checkBox.setChecked(uiProperty.getSwitchableProperty().get());

        // Attached after setChecked, so setting the initial state does not write the property or
        // fire the listeners.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            uiProperty.getSwitchableProperty().set(isChecked);
            uiProperty.tellChanged(checkBox);
            dispatchSettingsChangedListener();//callback to hold realtime view
        });
        checkBox.setEnabled(uiProperty.isInitiallyEnabled());
        root.addView(checkBox);
    }

    /**
     * Lays out a title above a horizontal row holding the slider and a checkbox; the checkbox
     * writes the boolean property and turns the slider on or off.
     */
    private void addSliderWithSwitch(LinearLayout root, final UIProperty uiProperty) {
        final String labelText = uiProperty.getName();

        String buildLabelText;
        if (uiProperty.isValueShown()) {
            buildLabelText = labelText + ": ";
        } else {
            buildLabelText = labelText;
        }

        TextView titleView = addTitle(root, buildLabelText);

        final SeekBar seekBar = new SeekBar(getContext());
        configureSeekbar(buildLabelText, titleView, seekBar, uiProperty.getSliderProperty(), uiProperty.isSliderEnabled(), uiProperty.isValueShown(), uiProperty.getValueString(), uiProperty);


        LinearLayout seekBarLayout = new LinearLayout(getContext());
        seekBarLayout.setGravity(Gravity.RIGHT);
        // Weight 1 lets the slider take all width the wrap-content checkbox column does not use.
        seekBarLayout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));


        LinearLayout checkBoxLayout = new LinearLayout(getContext());
        final CheckBox checkBox = new AppCompatCheckBox(getContext());
        checkBox.setGravity(Gravity.RIGHT);
        checkBox.setButtonDrawable(R.drawable.btn_check_holo_dark);
        checkBox.setChecked(uiProperty.getSwitchableProperty().get());
        checkBoxLayout.addView(checkBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        checkBoxLayout.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams checkBoxLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        checkBoxLayoutParam.leftMargin = UIProperties.GetMargin();
        seekBarLayout.addView(checkBoxLayout, checkBoxLayoutParam);

        // Enabling the slider here keeps it in step with the switch value, which isSliderEnabled
        // also reads when the row is built.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            uiProperty.getSwitchableProperty().set(isChecked);
            seekBar.setEnabled(isChecked);
            uiProperty.tellChanged(checkBox);
            dispatchSettingsChangedListener(); //callback to hold realtime view
        });
        checkBox.setEnabled(uiProperty.isInitiallyEnabled());
        root.addView(seekBarLayout);
    }

    /**
     * Maps the property's numeric range onto a 0 to 100 SeekBar and snaps to the default value
     * when the thumb is near it.
     */
    private void configureSeekbar(final String title, final TextView titleView, final SeekBar seekBar, final PropertyWrite<?> prop, boolean isSeekbarEnable, final boolean showNumber, final String valueString, final UIProperty uiProperty) {
        RangeNumber<?> range = getNumberRange(prop);
        final float max = range.getTo().floatValue();
        final float min = range.getFrom().floatValue();
        final float total = max - min;
        final float oldValue = getDefaultValue(prop);
        float actual = ((Number) prop.get()).floatValue();
        // Position of the default as a fraction of the range, e.g. range 0 to 2 with default 1
        // gives 0.5.
        final float snapValueSeekbar = (oldValue - min) / total;


        seekBar.setEnabled(isSeekbarEnable);

        seekBar.setMax(100);

        // Truncated linear mapping, e.g. range 0 to 2 with a current value of 0.5 gives (0.5 - 0)
        // / 2 * 100 = 25.
        int progress = (int) ((actual - min) / total * 100);
        seekBar.setProgress(progress);

        if (title != null && titleView != null && showNumber) {
            String text = title + String.format("%.2f", actual);
            if (valueString != null) {
                text = text + " " + valueString;
            }
            titleView.setText(text);
        }
        // Combines the isSeekbarEnable flag with isInitiallyEnabled; both must allow the slider.
        seekBar.setEnabled(isSeekbarEnable && uiProperty.isInitiallyEnabled());
        // Attached after setProgress, so the initial position does not write the property or fire
        // callbacks.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {

            }

            // Returns the snap point when progress lies within plus or minus SNAP_VALUE_DELTA of
            // it, e.g. snap 0.5 catches 0.44 to 0.56.
            private float snapProgress(float progressValue, float snapSeekbarValue) {
                if (snapSeekbarValue - SNAP_VALUE_DELTA <= progressValue && progressValue <= snapSeekbarValue + SNAP_VALUE_DELTA) {
                    return snapSeekbarValue;
                }
                return progressValue;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for programmatic changes as well as touches, because fromUser is not
                // checked.
                float progressInFloat = (float) progress / 100;
                float progressAfterSnapping = snapProgress(progressInFloat, snapValueSeekbar);
                // Turns the fraction back into a property value, e.g. thumb at 47 on range 0 to 2:
                // 0.47 snaps to 0.5, giving 0.5 * 2 + 0 = 1.0.
                float actual = progressAfterSnapping * total + min;

                if (titleView != null && showNumber) {
                    String text = title + String.format("%.2f", actual);
                    if (valueString != null) {
                        text = text + " " + valueString;
                    }
                    titleView.setText(text);
                }

                int progressAfterSnappingProcent = (int) (progressAfterSnapping * 100);
                AbsGenView.setNumber(prop, actual);
                uiProperty.tellChanged(seekBar);
                dispatchSettingsChangedListener(); //callback to hold realtime view
                // Moves the thumb onto the snap point; this calls onProgressChanged again with the
                // snapped progress, which maps to itself, so the second pass does not call
                // setProgress again.
                if (progressAfterSnappingProcent != progress) {
                    seekBar.setProgress(progressAfterSnappingProcent);
                }
            }
        });
    }

    /**
     * Returns the numeric range of this property.
     *
     * @return range
     */
    public static RangeNumber<?> getNumberRange(PropertyWrite<?> prop) {
        // Assumes the property implements PropertyWithRange and that its range is a RangeNumber;
        // otherwise the casts throw ClassCastException.
        return (RangeNumber<?>) ((PropertyWithRange<?>) prop).getRange();
    }


    /**
     * Get Default Value of given Property
     */
    public static Float getDefaultValue(PropertyWrite<?> prop) {
        // Any Number default is widened or narrowed to float, e.g. an Integer default of 3 becomes
        // 3.0f.
        Number number = (Number) ((PropertyWithRange<?>) prop).getDefaultValue();
        if (number instanceof Float) {
            return (Float) number;
        } else {
            return number.floatValue();
        }
    }

    /**
     * Sets given number as proper kind of given Property.
     */
    public static void setNumber(PropertyWrite<?> prop, float number) {
        // The type is taken from the property's current value: Float values are stored as they
        // are, Integer values are truncated, e.g. 2.7 becomes 2, and any other type throws.
        if (prop.get() instanceof Float) {
            ((PropertyWrite<Float>) prop).set(number);
        } else if (prop.get() instanceof Integer) {
            ((PropertyWrite<Integer>) prop).set((int) number);
        } else {
            throw new RuntimeException("type not supported " + prop.get().getClass());
        }
    }

    /**
     * Set a listener if settings where modified inside filter overlay.
     */
    public void setListenerSettingsChanged(ListenerSettingsChanged<Settings> listenerSettingsChanged) {
        this.mListenerSettingsChanged = listenerSettingsChanged;
    }

    public PropertySet getPropertySet() {
        return this.mProperties;
    }

    /**
     * The settings listener is optional, so nothing is sent when it is unset.
     */
    protected void dispatchSettingsChangedListener() {
        if (mListenerSettingsChanged != null) {
            mListenerSettingsChanged.onSettingsChanged(mSettings);
        }
    }

    protected abstract void buildView(LinearLayout root);
}
