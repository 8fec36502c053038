/*
 * Editor panel for a colored border stroke, bound to a property set with colorRed, colorGreen and
 * colorBlue floats in 0..1, plus position and width. buildView adds a LayoutFrame that switches
 * between a settings view (color button, stroke-position spinner, width slider, inside a scroll
 * view) and a color picker. Opening the picker enables the menu buttons with a callback that
 * switches back to settings, and switching back disables them again. Every edit writes into the
 * property set and then calls dispatchSettingsChangedListener. The settings view is built once and
 * cached; each return to it recolors the button from the properties and adds that color to the
 * recent colors.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.borders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.android.views.colorpicker.ViewColorPicker;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.AbsGenView;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.UIProperty;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke.BorderSettingsColorStroke.StrokePosition;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.property.PropertySet;
import de.brilaro.property.PropertyWrite;

import java.util.ArrayList;
import java.util.List;

public class ViewBorderColorStroke extends AbsGenView<BorderSettings> {

     private final ViewMenuBorder.MenuButtons mMenuButtons;
     private View                       mViewSettings;

     /**
      * Always MATCH_PARENT; used as the color picker's width in switchToColorPicker.
      */
     private final int                   mWidthColorPicker;
     private final  RecentColorController mRecentColors;

     /**
      * The cached settings view's color button and getViewSettings share this Paint, so setting
      * its color changes the swatch the button draws next.
      */
     private Paint     pBtnColor;
     // switch between setting and colorpicker
     private LayoutFrame mLayoutFrame;

     public ViewBorderColorStroke (Context context, ViewMenuBorder.MenuButtons menuButtons,
                                   RecentColorController recentcolorcontroller) {
          super(context);
          mMenuButtons = menuButtons;
          mWidthColorPicker = LinearLayout.LayoutParams.MATCH_PARENT;
          mRecentColors = recentcolorcontroller;
     }

     @Override
     protected void buildView (LinearLayout lLayout) {
          // Clears the cache so that getViewSettings builds new views for this build instead of
          // reusing earlier ones.
          mViewSettings = null;
          mLayoutFrame = new LayoutFrame(getContext());
          lLayout.addView(mLayoutFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
               LinearLayout.LayoutParams.WRAP_CONTENT));

          switchToSettings();
     }

     private void switchToSettings () {
          View viewSettings = getViewSettings();
          // Returning from the picker goes through getViewSettings, which refreshes the button
          // color from the properties.
          mLayoutFrame.switchView(viewSettings,
               new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
          //Menubuttons

          mMenuButtons.disableMenuButtons();
     }

     private void switchToColorPicker () {
          View view = getViewColorPicker();
          // The picker fills the height and takes the frame's remaining weight.
          mLayoutFrame.switchView(view,
               new LinearLayout.LayoutParams(mWidthColorPicker, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
          //Menubutton
          mMenuButtons.enableMenuButtons(() -> switchToSettings(),null );
     }

     private View getViewSettings () {
          // Cached path: the picker may have changed the color, so it is recomputed. For example,
          // r=1, g=0.5, b=0 gives rgb(255, 128, 0), because Math.round(127.5) is 128.
          if (mViewSettings != null) {
               float r = (Float) getPropertySet().getProperty("colorRed").get();
               float g = (Float) getPropertySet().getProperty("colorGreen").get();
               float b = (Float) getPropertySet().getProperty("colorBlue").get();

               int colorValue = Color.rgb(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
               pBtnColor.setColor(colorValue);
               // Runs on every return to settings, even when the color did not change.
               mRecentColors.addColor(colorValue);
               return mViewSettings;
          }

          Context context = getContext();

          LinearLayout lMainLayout = new LinearLayout(context);

          lMainLayout.setOrientation(LinearLayout.VERTICAL);

          //create Data for position attribute
          // use correct order otherwise  it will select incorrect items

          List<String> data = new ArrayList<String>();
          // Positions 0, 1 and 2 map to INSIDE, CENTER and OUTSIDE, both in the selection listener
          // and in the initial setSelection below; reordering these strings means changing both
          // places.
          data.add(context.getString(R.string.pb_border_attr_pos_inside));
          data.add(context.getString(R.string.pb_border_attr_pos_center));
          data.add(context.getString(R.string.pb_border_attr_pos_outside));

          // Rows are TextViews built in code. Text color and styling are applied only when a row
          // is first created, and recycled rows keep them.
          ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, data) {

               private final int mHeight = UIProperties.dipToPix(48F);

               @Override
               public View getView (int position, View convertView, ViewGroup parent) {
                    TextView view;
                    if (convertView == null) {
                         view = new TextView(getContext());
                         view.setTextColor(Color.WHITE);
                    } else {
                         view = (TextView) convertView;
                    }
                    view.setText(getItem(position));
                    return view;
               }

               @Override
               public View getDropDownView (int position, View convertView, ViewGroup parent) {
                    TextView view;

                    if (convertView == null) {
                         view = new TextView(getContext());
                         view.setTextColor(Color.WHITE);
                         view.setGravity(Gravity.CENTER);
                         view.setTextSize(18F);
                         view.setMinHeight(mHeight);
                         view.setBackgroundColor(0xFF303030);
                    } else {
                         view = (TextView) convertView;
                    }

                    view.setText(getItem(position));
                    // Disables the drop-down list's scrollbar every time a row is bound.
                    parent.setVerticalScrollBarEnabled(false);
                    return view;
               }
          };
          dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

          // button and spinner for position attribute
          {
               //button and spinner in one Line

               LinearLayout lLinButtonAndSpinner = new LinearLayout(context);
               lLinButtonAndSpinner.setOrientation(LinearLayout.HORIZONTAL);

               LinearLayout.LayoutParams linLayoutButtonAndSpinnerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

               linLayoutButtonAndSpinnerParams.bottomMargin = UIProperties.GetMargin();
               linLayoutButtonAndSpinnerParams.rightMargin = UIProperties.GetMargin();
               lMainLayout.addView(lLinButtonAndSpinner, linLayoutButtonAndSpinnerParams);

               // button
               {
                    // The button's starting swatch color comes from the current 0..1 channel
                    // floats, scaled to 0..255.
                    float r = ((PropertyWrite<Float>) getPropertySet().getProperty("colorRed")).get();
                    float g = ((PropertyWrite<Float>) getPropertySet().getProperty("colorGreen")).get();
                    float b = ((PropertyWrite<Float>) getPropertySet().getProperty("colorBlue")).get();

                    int colorValue = Color.rgb(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
                    pBtnColor = new Paint();
                    pBtnColor.setColor(colorValue);

                    final int pad = UIProperties.dipToPix(10F);
                    // Draws a swatch of the current color over the normal button, inset by pad on
                    // each side. A 100x60 px button with a 10 px pad gets a rectangle from (10,10)
                    // to (90,50).
                    Button btn = new Button(context) {

                         @Override
                         public void draw (Canvas canvas) {
                              super.draw(canvas);
                              // draw the current color inside the padding
                              canvas.drawRect(pad, pad, getWidth() - pad, getHeight() - pad, pBtnColor);

                         }
                    };
                    btn.setBackgroundResource(R.drawable.btn_default_holo_dark);
                    LinearLayout.LayoutParams linLayoutPBtnColor = new LinearLayout.LayoutParams(
                         LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    linLayoutPBtnColor.rightMargin = UIProperties.GetMargin();
                    lLinButtonAndSpinner.addView(btn, linLayoutPBtnColor);
                    // Tapping the swatch replaces the settings view with the color picker.
                    btn.setOnClickListener(clickView -> {
                         switchToColorPicker();
                    });
               }
               // spinner
               {
                    Spinner spStrokePosition = new Spinner(getContext());
                    spStrokePosition.setBackgroundResource(R.drawable.global_spinner_default_holo_dark);
                    spStrokePosition.setAdapter(dataAdapter);
                    LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
                         LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    spinnerParams.bottomMargin = UIProperties.GetMargin();
                    lLinButtonAndSpinner.addView(spStrokePosition, spinnerParams);

                    // Each selection writes the position property and dispatches a change. Android
                    // spinners also report the selection made by setSelection below, so this can
                    // run once during setup.
                    spStrokePosition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                         @Override
                         public void onItemSelected (AdapterView<?> parent, View view, int position,
                                                     long id) {
                              PropertyWrite<StrokePosition> pStrokePositionWrite = (PropertyWrite<StrokePosition>) getPropertySet()
                                   .getProperty("position");
                              // Any position other than 0 or 1 is treated as OUTSIDE.
                              if (position == 0) {
                                   pStrokePositionWrite.set(StrokePosition.INSIDE);
                              } else if (position == 1) {
                                   pStrokePositionWrite.set(StrokePosition.CENTER);
                              } else {
                                   pStrokePositionWrite.set(StrokePosition.OUTSIDE);
                              }
                              dispatchSettingsChangedListener();

                         }

                         @Override
                         public void onNothingSelected (AdapterView<?> parent) {}
                    });
                    // select current position
                    PropertyWrite<StrokePosition> pStrokePositionWrite = (PropertyWrite<StrokePosition>) getPropertySet()
                         .getProperty("position");
                    // If the value matches none of these three cases, the spinner keeps its
                    // default first item.
                    switch (pStrokePositionWrite.get()) {
                         case INSIDE:
                              spStrokePosition.setSelection(0);
                              break;
                         case CENTER:
                              spStrokePosition.setSelection(1);
                              break;
                         case OUTSIDE:
                              spStrokePosition.setSelection(2);
                              break;
                    }
               }
          }
          // add the other UIProperties
          addViewsFromUIProperties(lMainLayout);

          // Wrapped in a scroll view so that the hand-built rows plus the generated property views
          // can scroll on short screens.
          ScrollView scrollView = new ScrollView(context);
          scrollView.addView(lMainLayout);
          mViewSettings = scrollView;

          return mViewSettings;
     }

     /**
      * A new picker is created on each switch, seeded with the current color. Its listener turns
      * the picked color back into 0..1 floats; for example, a red value of 128 becomes 128/255,
      * about 0.502.
      */
     private View getViewColorPicker () {

          PropertyWrite<Float> pRedWrite = (PropertyWrite<Float>) getPropertySet().getProperty("colorRed");
          PropertyWrite<Float> pGreenWrite = (PropertyWrite<Float>) getPropertySet().getProperty("colorGreen");
          PropertyWrite<Float> pBlueWrite = (PropertyWrite<Float>) getPropertySet().getProperty("colorBlue");
          float r = pRedWrite.get();
          float g = pGreenWrite.get();
          float b = pBlueWrite.get();

          int colorValue = Color.rgb(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
          ViewColorPicker viewColorPicker = new ViewColorPicker(getContext(), mRecentColors, colorValue, -1);
          viewColorPicker.setListener(color -> {

               pRedWrite.set(Color.red(color) / 255f);
               pGreenWrite.set(Color.green(color) / 255f);
               pBlueWrite.set(Color.blue(color) / 255f);
               dispatchSettingsChangedListener();
          });

          return viewColorPicker;
     }

     @Override
     protected List<UIProperty> getUIProperties (PropertySet propertySet) {
          List<UIProperty> properties = new ArrayList<>();
          UIProperty uiPropertyWidth = UIProperty.createSlider(
               getContext().getString(R.string.exif_tag_width),
               propertySet.getProperty("width"), true,
               "mm");
          properties.add(uiPropertyWidth);

          return properties;
     }
}
