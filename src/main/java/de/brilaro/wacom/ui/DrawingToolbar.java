/*
 * Builds and runs a pen-editing toolbar. The constructor inflates the layout and wires four kinds
 * of control: a width preview that opens a width-picker dialog, a color swatch that opens a
 * color-picker dialog, a tool spinner that switches the live PenSettings between brush and pen,
 * and undo/redo/delete buttons that forward to a StrokeModifierInterface supplied later. Every
 * change ends in updateView, which posts to the main looper to bring the spinner, tool settings
 * panel, button states and width preview in line with penSettings. penSettings is the object being
 * edited, and setPen, setEraser and setPenToEdit swap which object that is.
 */
package de.brilaro.wacom.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.android.views.colorpicker.ViewColorPicker;
import de.brilaro.wacom.R;
import de.brilaro.wacom.model.PenSettings;
import de.brilaro.wacom.ui.util.PointDraw;

import java.util.ArrayList;
import java.util.List;

/**
 * This Class is a Visual tool panel for Pen manipulation. The created Layout is returned as getMainLayout
 */
public class DrawingToolbar {
    /**
     * Minimum width given to each tool settings layout that updateView creates; it stays 0 until
     * setSettingsViewMinWidth is called.
     */
    private int settingsViewMinWidth;
    /**
     * Last eraser handed to the toolbar, returned by getEraser; the constructor fills it with a
     * default eraser if the given settings are a pen.
     */
    private PenSettings editedEraser;
    /**
     * Last pen handed to the toolbar, returned by getPen; the constructor fills it with a default
     * PenSettings if the given settings are an eraser.
     */
    private PenSettings editedPen;
    /**
     * Live settings that the spinner, both dialogs and updateView read and change in place; it is
     * often the same object as editedPen or editedEraser.
     */
    private PenSettings penSettings;
    /**
     * Replaced on every updateView run and null until the first posted run executes.
     */
    private ToolSettings toolSettingsInstance;
    private Context context;
    /**
     * The main Layout, get it with getMainLayout()
     */
    private ViewGroup mainLayout;
    private ImageButton btDeleteAll;
    private ImageButton btnUndo;
    private ImageButton btnRedo;
    /**
     * Optional; when null, the color dialog does not record picked colors.
     */
    private RecentColorController recentColorController;
    private View drawingToolWidth;
    private Button penColor;
    private Spinner toolsSpinner;
    /**
     * Drawable behind the width view; updateView passes it the current settings on each run.
     */
    private PointDraw toolWidthDrawable;
    /**
     * Set through setStrokeModifierInterface; while null, undo/redo/delete do nothing and
     * undo/redo stay disabled.
     */
    private StrokeModifierInterface strokeModifierInterface;


    /**
     * Delegates to the full constructor without a recent color controller.
     */
    public DrawingToolbar(@NonNull final Context context,@NonNull final PenSettings penSettings){
        this(context,penSettings,null);
    }
    public DrawingToolbar(@NonNull final Context context,@NonNull final PenSettings penSettings,@Nullable RecentColorController recentColorController) {
        this.context = context;
        this.penSettings = penSettings;
        this.recentColorController = recentColorController;

        // Example: passing an eraser makes it editedEraser and live, while editedPen becomes a
        // fresh default PenSettings.
        if (this.penSettings.isEraser()) {
            editedEraser = penSettings;
        } else {
            editedPen = penSettings;
        }

        if (editedPen == null) {
            editedPen = new PenSettings();
        }

        if (editedEraser == null) {
            editedEraser = new PenSettings();
            // Passing the fresh object's own width keeps the default width when turning it into an
            // eraser.
            editedEraser.makeEraser(editedEraser.getWidth());
        }


        // Inflated without a parent; the caller attaches it through getMainLayout.
        mainLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.drawing_toolbar_layout, null);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //prevent pass to parent view
            }
        });
        drawingToolWidth = mainLayout.findViewById(R.id.drawing_tool_width);
        // The preview starts from editedPen's width cast to int, but draws against the live
        // penSettings.
        toolWidthDrawable = new PointDraw(context, (int) editedPen.getWidth(), this.penSettings);
        drawingToolWidth.setBackgroundDrawable(toolWidthDrawable);
        drawingToolWidth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The picker works directly on the live settings, so OK only dismisses; the
                // dismiss listener below then refreshes the toolbar.
                DrawingToolWidthPicker drawingToolWidthPicker = new DrawingToolWidthPicker(context, DrawingToolbar.this.penSettings);
                final DialogContent dlgConent = Dlg.buildContent(context).
                        addButtonOk(new OnClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMinWidth(UIProperties.dipToPix(200)))
                        .setContent(drawingToolWidthPicker.getMainLayout()).create().show();

                            // Attached after show(); every dismissal, canceled or not, triggers
                            // updateView.
                            dlgConent.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogContent>() {
                                @Override
                                public void onDismiss(DialogContent dialog, boolean canceled) {
                                    updateView();
                                }
                            });
            }
        });

        penColor = (Button) mainLayout.findViewById(R.id.drawing_tool_color);
        // BackgroundDraw reads penSettings at draw time, so invalidating the button is enough to
        // show a new color.
        penColor.setBackgroundDrawable(new BackgroundDraw());

        penColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker is seeded with the current color of the live settings.
                final int color = DrawingToolbar.this.penSettings.getColor();
                final ViewColorPicker colorPicker = new ViewColorPicker(context, DrawingToolbar.this.recentColorController,
                        color, Color.BLACK, true);

                Dlg.buildContent(context)
                        .setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxHeight(UIProperties.dipToPix(500)))
                        .setTitle(R.string.pb_button_effects_change_color)
                        .addButtonCancel(new OnClickListener() {
                            @Override
                            public void onClick(final Dialog dialog) {
                                updateView();
                                dialog.dismiss();
                            }
                        }).addButtonOk(new OnClickListener() {
                    @Override
                    public void onClick(final Dialog dialog) {
                        // The color is applied only on OK; cancel leaves penSettings unchanged and
                        // only refreshes the view.
                        final int pickedColor = colorPicker.getColor();
                        DrawingToolbar.this.penSettings.setColor(pickedColor);

                        if (recentColorController != null) {
                            recentColorController.addColor(pickedColor);
                        }
                        updateView();
                        dialog.dismiss();
                    }
                }).setContent(colorPicker).disableScrollView().create().show();
            }
        });


        // Only two entries exist, brush at position 0 (variable width) and pen at position 1, so
        // the spinner count is 2 and updateView's count check skips setSelection(2).
        final List<ToolSpinnerItem> toolSpinnerlist = new ArrayList<>();
        toolSpinnerlist.add(new ToolSpinnerItem(R.drawable.uis_editor_tool_ic_pen, context.getString(R.string.tool_brush), editedPen, false, true));
        toolSpinnerlist.add(new ToolSpinnerItem(R.drawable.uis_editor_tool_edit, context.getString(R.string.tool_pen), editedPen, false, false));
        toolsSpinner = (Spinner) mainLayout.findViewById(R.id.drawing_tools_spinner);

        // The closed spinner shows just the icon through getView, while dropdown rows add the text
        // label through getDropDownView.
        final ArrayAdapter<ToolSpinnerItem> toolSpinnerAdapter = new ArrayAdapter<ToolSpinnerItem>(context, android.R.layout.simple_spinner_item, toolSpinnerlist) {
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                return getToolView(position, convertView, false);
            }

            // Reuses convertView by clearing its children, so each call rebuilds the icon and the
            // optional label; makeItClean true adds the white label.
            private LinearLayout getToolView(final int position, final View convertView, final boolean makeItClean) {
                final LinearLayout ll;
                if (convertView == null) {
                    ll = new LinearLayout(context);
                } else {
                    ll = (LinearLayout) convertView;
                    ll.removeAllViews();
                }


                final ImageView icon = new ImageView(context) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        // Icon height is forced to the action bar height minus four paddings,
                        // while the width spec passes through; e.g. 168 px and padding 12 give 120
                        // px exactly.
                        final int iconSize =
                                context.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material) - UIProperties.GetPadding() * 4;
                        final int newSpec = MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY);
                        super.onMeasure(widthMeasureSpec, newSpec);
                    }
                };
                icon.setImageResource(getItem(position).getImageRes());
                TextView text = null;
                if (makeItClean) {
                    text = new TextView(context);
                    text.setTextColor(Color.WHITE);
                    text.setGravity(Gravity.CENTER_VERTICAL);
                    text.setText(getItem(position).getText());
                    text.setPadding(0, 0, UIProperties.GetPadding(), 0);
                }

                final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                        .WRAP_CONTENT);


                iconParams.gravity = Gravity.CENTER_VERTICAL;
                ll.addView(icon, iconParams);
                if (makeItClean) {
                    // The label reuses iconParams, so it too is wrap-content and vertically
                    // centered.
                    ll.addView(text, iconParams);


                }

                return ll;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                final LinearLayout itemView = getToolView(position, convertView, true);
                // Dropdown rows get their own background and at least the shared minimum size as
                // height.
                itemView.setBackgroundResource(R.drawable.spinner_background);
                itemView.setMinimumHeight(UIProperties.GetMinSize());

                return itemView;
            }
        };
        toolsSpinner.setAdapter(toolSpinnerAdapter);

        toolsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rewrites the live settings in place: an eraser item keeps the width, and any
                // other item rebuilds a color pen with the same color and width, then sets
                // variable width from the item (true for brush, false for pen).
                final ToolSpinnerItem selectedObject = toolSpinnerAdapter.getItem(position);

                if (selectedObject.isEraser()) {
                    DrawingToolbar.this.penSettings.makeEraser(DrawingToolbar.this.penSettings.getWidth());
                } else {
                    DrawingToolbar.this.penSettings.makeColorPen(DrawingToolbar.this.penSettings.getColor(), DrawingToolbar.this.penSettings.getWidth());
                    DrawingToolbar.this.penSettings.setVariableWidth(selectedObject.isHasVariableWidth());
                }
                updateView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        btnUndo = (ImageButton) mainLayout.findViewById(R.id.drawing_tool_undo);
        btnRedo = (ImageButton) mainLayout.findViewById(R.id.drawing_tool_redo);
        btDeleteAll = (ImageButton) mainLayout.findViewById(R.id.drawing_tool_delete);

        // Each call obtains its own drawable, so the three buttons do not share one stateful
        // background.
        btnUndo.setBackgroundDrawable(getSelectedItemBackground());
        btnRedo.setBackgroundDrawable(getSelectedItemBackground());
        btDeleteAll.setBackgroundDrawable(getSelectedItemBackground());

        btnRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the interface under the toolbar lock, the same lock
                // setStrokeModifierInterface takes; redo runs only when canRedo reports true.
                synchronized (DrawingToolbar.this) {
                    final StrokeModifierInterface smi = strokeModifierInterface;
                    if (smi != null) {
                        if (smi.canRedo()) smi.redoLastAction();
                    }
                }
                // Refreshes so the undo/redo enabled states reflect the new history.
                updateView();
            }
        });
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same locking and guard as redo; undo runs only if canUndo reports true.
                synchronized (DrawingToolbar.this) {
                    final StrokeModifierInterface smi = strokeModifierInterface;
                    if (smi != null) {
                        if (smi.canUndo()) smi.undoLastAction();
                    }
                }
                updateView();

            }
        });

        btDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (DrawingToolbar.this) {
                    final StrokeModifierInterface smi = strokeModifierInterface;
                    if (smi != null) {
                        // Delete has no can-check, and updateView never disables this button.
                        smi.deleteAllStrokes();
                    }
                }
                updateView();
            }
        });
        // The first refresh is posted, so the spinner selection, settings panel and button states
        // appear only after the constructor returns and the main looper runs.
        updateView();

    }

    public ViewGroup getMainLayout() {
        return mainLayout;
    }

    /**
     * Resolves the theme attribute selectableItemBackground from the context and recycles the
     * TypedArray after reading index 0; a theme without it yields null.
     */
    public Drawable getSelectedItemBackground() {
        int[] attrs = new int[]{android.R.attr.selectableItemBackground};
        TypedArray ta = context.obtainStyledAttributes(attrs);
        Drawable drawableFromTheme = ta.getDrawable(0);
        ta.recycle();
        return drawableFromTheme;
    }

    /**
     * Returns null until updateView's posted runnable has run at least once.
     */
    public ViewGroup getToolSettingsLayout() {
        if (toolSettingsInstance != null) {
            return toolSettingsInstance.getMainLayout();

        }
        return null;
    }


    /**
     * Color swatch: fills black, draws the bg_checked bitmap inset by a 1 dp border, then covers
     * that inset with the pen color; for an eraser it strokes a 1 px black outline instead.
     */
    class BackgroundDraw extends Drawable {
        Paint paint = new Paint();
        /**
         * Decoded once per drawable instance, and may be null if decoding fails.
         */
        Bitmap backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_checked);

        @Override
        public void draw(Canvas canvas) {
            final int borderwidth = UIProperties.dipToPix(1);
            canvas.drawColor(Color.BLACK);
            int penColor = penSettings.getColor();
            if (penSettings.isEraser()) {
                paint.setStrokeWidth(1);
                paint.setStyle(Paint.Style.STROKE);
                penColor = Color.BLACK;
            }
            paint.setColor(penColor);

            if (backgroundBitmap != null) {
                // The source rectangle spans the canvas width and the bitmap height and is scaled
                // into the inset rectangle.
                canvas.drawBitmap(backgroundBitmap, new Rect(0, 0, canvas.getWidth(), backgroundBitmap.getHeight()),
                        new Rect(borderwidth, borderwidth, canvas.getWidth() - borderwidth, canvas.getHeight() - borderwidth), new Paint());

            }
            // Uses Paint's default fill style unless the eraser branch switched it to stroke.
            canvas.drawRect(new Rect(borderwidth, borderwidth, canvas.getWidth() - borderwidth, canvas.getHeight() - borderwidth), paint);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }
    }

    public void setSettingsViewMinWidth(int settingsViewMinWidth) {
        this.settingsViewMinWidth = settingsViewMinWidth;
    }


    /**
     * A null pen is replaced by a fresh default color pen; the result becomes both editedPen and
     * the live settings.
     */
    public void setPen(PenSettings pen) {
        if (pen == null) {
            pen = new PenSettings();
            pen.makeColorPen(pen.getColor(), pen.getWidth());
        }
        editedPen = pen;
        penSettings = pen;
        updateView();
    }

    /**
     * A null eraser is replaced by a fresh default eraser; the result becomes both editedEraser
     * and the live settings.
     */
    public void setEraser(PenSettings eraser) {
        if (eraser == null) {
            eraser = new PenSettings();
            eraser.makeEraser(eraser.getWidth());
        }
        editedEraser = eraser;
        penSettings = eraser;
        updateView();
    }

    /**
     * Requires a non-null value, because isEraser is called on it; it is stored as the pen or
     * eraser depending on its current mode.
     */
    public void setPenToEdit(PenSettings val) {
        penSettings = val;
        if (penSettings.isEraser()) {
            editedEraser = val;
        } else {
            editedPen = val;
        }
        updateView();
    }

    public PenSettings getEraser() {
        return editedEraser;
    }

    public PenSettings getPen() {
        return editedPen;
    }

    public PenSettings getCurrentSettings() {
        return penSettings;
    }

    /**
     * Posts to the main looper so it can be called from any thread; penSettings is read when the
     * runnable runs, not when updateView is called.
     */
    void updateView() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final boolean isEraser = penSettings.isEraser();
                // Example: an eraser is neither; a non-eraser with variable width is a brush
                // (position 0); any other non-eraser is a pen (position 1).
                final boolean isBrush = !isEraser && penSettings.isVariableWidth();
                final boolean isPen = !isEraser && !penSettings.isVariableWidth();

                if (isEraser) {
                    if (toolsSpinner.getCount() > 2) {
                        toolsSpinner.setSelection(2);
                    }
                } else if (isBrush) {
                    toolsSpinner.setSelection(0);
                } else if (isPen) {
                    toolsSpinner.setSelection(1);
                }


                // A new settings panel is built on every run and the previous one is dropped, so
                // callers must fetch getToolSettingsLayout again after changes.
                toolSettingsInstance = null;


                if (penSettings.isEraser()) {

                    toolSettingsInstance = new DrawingToolEraserSettings(context, penSettings);
                    toolSettingsInstance.getMainLayout().setMinimumWidth(settingsViewMinWidth);
                    // INVISIBLE rather than GONE keeps the swatch's space in the layout.
                    penColor.setVisibility(View.INVISIBLE);
                } else {

                    penColor.setVisibility(View.VISIBLE);
                    penColor.invalidate();

                    final boolean isLash = penSettings.isVariableWidth();
                    toolSettingsInstance = new DrawingToolPenSettings(context, penSettings, recentColorController);
                    toolSettingsInstance.getMainLayout().setMinimumWidth(settingsViewMinWidth);
                }
                boolean canUndo = false;
                boolean canRedo = false;
                // With no interface set, both undo and redo stay disabled.
                if (strokeModifierInterface != null) {
                    canUndo = strokeModifierInterface.canUndo();
                    canRedo = strokeModifierInterface.canRedo();
                }
                btnUndo.setEnabled(canUndo);
                btnRedo.setEnabled(canRedo);

                // postInvalidate is used for both the preview and the whole layout so that they
                // redraw.
                toolWidthDrawable.setPen(penSettings);
                drawingToolWidth.postInvalidate();
                mainLayout.postInvalidate();
            }
        });

    }

    public void setSettingsClickListener(View.OnClickListener clickListener) {
    }

    /**
     * Synchronized on the instance, matching the blocks in the button handlers; pass null to
     * detach.
     */
    synchronized void setStrokeModifierInterface(@Nullable final StrokeModifierInterface strokeModifierInterface) {
        this.strokeModifierInterface = strokeModifierInterface;
    }


    /**
     * Stroke history callbacks: canUndo and canRedo gate both the button states in updateView and
     * the click actions.
     */
    interface StrokeModifierInterface {
        void undoLastAction();

        void redoLastAction();

        boolean canUndo();

        boolean canRedo();

        void deleteAllStrokes();

    }

    /**
     * Keeps the RGB of color and replaces its alpha; e.g. alphaColor(128, 0xFFFF0000) gives
     * 0x80FF0000.
     */
    static int alphaColor(int alpha, int color) {
        return Color.argb(alpha,
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        );
    }
}
