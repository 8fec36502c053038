/*
 * Shows a vertical layout with the current path on top, a grid of entries in the middle and a
 * Cancel/Select button bar at the bottom. changeDir lists a directory, filters and sorts it, and
 * hands the list to DirAdapter, which builds the grid cells. A grid click either enters a
 * directory through changeDir or marks a file through pressFile, which records mCurrentFile and
 * keeps that cell drawn as pressed. setChooseMode decides whether plain files are listed at all,
 * so calling it reloads the current directory.
 */
package de.brilaro.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.views.filepicker.IconFactory;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A view for choosing a directory or a file
 */
public class MVW_FileChooser extends LinearLayout {

    private static final int ID_CURRENTVIEW = 1;
    private static final int ID_FOLDERS = 2;
    /**
     * Set on the button bar so setButtonsVisible can find it again with findViewById.
     */
    private static final int ID_BUTTONS = 3;

    /**
     * MODE_DIR lists only directories; MODE_FILE also lists files, optionally limited to one
     * extension.
     */
    public static final int MODE_DIR = 0;
    public static final int MODE_FILE = 1;
    private int mMode;
    private String mExtensionFile;

    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxHeight = Integer.MAX_VALUE;
    /**
     * Starting directory until changeDir replaces it; it is not listed until changeDir runs.
     */
    private File mCurrentPath = Environment.getExternalStorageDirectory();    // Dir to show
    private boolean mShowHidden;   // show hidden directories
    private int mColorPressedState = 0xFF1A667E;
    private int mTextColor = Color.BLACK;
    private TextView mCurrentFolderView;             // shows the current path
    private MVW_GridVertFixedSize mViewGrid;             // Grid
    private Button mCancel;
    private Button mChoose;
    private DirAdapter mDirAdapter;
    private int mMaxFolderWidth;
    // store bitmaps
    private Bitmap mBitmapIconFolderEnabled, mBitmapIconFolderPressed;
    private Bitmap mBitmapIconFileEnabled, mBitmapIconFilePressed;
    /**
     * Set by pressFile and not cleared by changeDir, so it keeps the last pressed file after
     * navigating elsewhere.
     */
    private File mCurrentFile;
    /**
     * Cell held in the pressed look after a file click; the next click releases it before handling
     * the new entry.
     */
    private ViewIconTextFixedWidth mViewSelected;

    public MVW_FileChooser(Context context) {
        this(context, null);
    }

    public MVW_FileChooser(Context context, String startPath) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        // Cells are iconSize square and labels get 75% of that, e.g. if dipToPix(100f) gives 200
        // px the label width is 150 px.
        final int iconSize = UIProperties.dipToPix(100f);
        mMaxFolderWidth = (int) (iconSize * 0.75);
        mViewGrid = new MVW_GridVertFixedSize(context);
        mViewGrid.setDesiredSize(iconSize, iconSize);
        // Add Method on clicking a view
        mViewGrid.setChildrenClickable(true);
        // Any earlier kept-pressed cell is released first, so at most one file cell stays
        // highlighted.
        mViewGrid.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
            @Override
            public void onClicked(View view, int index) {
                if (mViewSelected != null) {
                    mViewSelected.setKeepPressed(false);
                    mViewSelected.invalidate();
                }
                // The index is a position in the adapter's current list, so it must come from the
                // grid showing that same list.
                File f = (File) mDirAdapter.getItem(index);
                if (f.isDirectory()) {
                    changeDir(f);
                } else {
                    pressFile(f);
                }
            }
        });

        {
            mCurrentFolderView = new TextView(context);
            mCurrentFolderView.setSingleLine(true);
            mCurrentFolderView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            mCurrentFolderView.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams lpFolders = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            lpFolders.leftMargin = UIProperties.GetPadding();
            lpFolders.rightMargin = UIProperties.GetPadding();
            addView(mCurrentFolderView, lpFolders);

            LinearLayout.LayoutParams lpGrid = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            lpGrid.topMargin = UIProperties.GetMargin();
            addView(mViewGrid, lpGrid);
        }
        {   // buttons
            LinearLayout llBottom = new LinearLayout(context);
            llBottom.setOrientation(LinearLayout.HORIZONTAL);
            llBottom.setId(ID_BUTTONS);
            llBottom.setGravity(Gravity.RIGHT);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // This margin applies only to the Cancel button and spaces it from Select.
            lp.rightMargin = UIProperties.dipToPix(8f);
            int minWidth = UIProperties.dipToPix(80f);
            mCancel = new Button(context);
            mCancel.setText(R.string.view_dirchooser_cancel);
            mCancel.setMinWidth(minWidth);
            llBottom.addView(mCancel, lp);

            mChoose = new Button(context);
            mChoose.setText(R.string.view_dirchooser_select);
            mChoose.setMinWidth(minWidth);
            llBottom.addView(mChoose, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            addView(llBottom, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }

        mDirAdapter = new DirAdapter();
        mViewGrid.setAdapter(mDirAdapter);
        // Create  and store Bitmaps
        mBitmapIconFolderEnabled = IconFactory.createIcon(context, UIProperties.dipToPix(60f), Color.WHITE, R.drawable.ic_action_collection);
        mBitmapIconFolderPressed = IconFactory.createIcon(context, UIProperties.dipToPix(60f), mColorPressedState, R.drawable.ic_action_collection);
        // icons for files
        mBitmapIconFileEnabled = IconFactory.createIcon(context, UIProperties.dipToPix(60f), Color.WHITE, R.drawable.ic_action_copy);
        mBitmapIconFilePressed = IconFactory.createIcon(context, UIProperties.dipToPix(60f), mColorPressedState, R.drawable.ic_action_copy);

        // With a null startPath the grid stays empty until changeDir or setChooseMode is called.
        if (startPath != null) {
            changeDir(new File(startPath));
        }

    }

    /**
     * Shows or hides the layout with the buttons on the bottom
     *
     * @param visible
     */
    public void setButtonsVisible(boolean visible) {
        // Relies on the id given to the button bar in the constructor.
        LinearLayout linearLayout = (LinearLayout) findViewById(ID_BUTTONS);
        if (visible) {
            linearLayout.setVisibility(VISIBLE);
        } else {
            linearLayout.setVisibility(GONE);
        }
    }

    /**
     * sets the Mode of File chooser
     *
     * @param mode
     * @param extension extension to show the file if MODE_DIR nothing happens
     */
    public void setChooseMode(int mode, String extension) {
        mMode = mode; // MODE_DIR, MODE_FILE
        mExtensionFile = extension;
        // Reloading applies the new mode and extension to the directory already shown.
        changeDir(mCurrentPath);
    }

    /**
     * sets the Text color
     *
     * @param textColor
     */
    public void setTextColor(int textColor) {
        mTextColor = textColor;
        mCurrentFolderView.setTextColor(mTextColor);
    }

    /**
     * returns the current path
     *
     * @return
     */
    public File getCurrentPath() {
        return mCurrentPath;
    }

    /**
     * returns the currently selected file
     *
     * @return
     */
    public File getCurrentFile() {
        return mCurrentFile;
    }

    /**
     * Sets the maximum width of the widget.
     *
     * @param maxWidth
     */
    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
    }

    /**
     * Sets the maximum height of the widget. See #setMaxWidth.
     *
     * @param maxHeight
     */
    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
    }

    public Button getButtonCancel() {
        return mCancel;
    }

    public Button getButtonSelect() {
        return mChoose;
    }

    @SuppressLint("DefaultLocale")
    public void changeDir(File dir) {

        // The ".." entry stands for the parent, so its own parent's parent is the target, e.g.
        // /sdcard/Music/.. gives /sdcard/Music and then /sdcard.
        if (dir.getName().equals("..") && !dir.getParentFile().equals("/"))
            dir = dir.getParentFile().getParentFile();


        mCurrentPath = dir;
        mCurrentFolderView.setText(mCurrentPath.getAbsolutePath());

        List<File> goodFiles = new ArrayList<File>();

        // Only directories that have a parent get a ".." entry, so the file-system root shows
        // none.
        if (dir.getParentFile() != null) {
            goodFiles.add(new File(dir, ".."));
        }

        // listFiles returns null when the path is not a readable directory; the list then holds at
        // most the ".." entry.
        File[] directories = dir.listFiles();

        if (directories != null) {
            for (File f : directories) {
                // Plain files are dropped in MODE_DIR; in MODE_FILE with an extension set, a file
                // stays only if UtilFile.getExt of its name equals that extension exactly.
                if (!f.isDirectory()) {
                    if (mMode != MODE_FILE) continue;

                    if (mExtensionFile != null) { // check the extension of the file

                        if (mExtensionFile != null &&
                                !UtilFile.getExt(f.getName()).equals(mExtensionFile)
                                )
                            continue;
                    }
                }
                // Hidden entries, files and directories alike, are kept only when mShowHidden is
                // true.
                if (mShowHidden || !f.isHidden())
                    goodFiles.add(f);
            }
        }
        // sort
        Collections.sort(goodFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // The ".." entry goes first; the rest are ordered by name ignoring case, e.g.
                // "Alpha" before "beta".
                if (o1.getName().equals("..")) {
                    return -1;
                } else {
                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                }
            }
        });


        // The adapter takes this list as its new contents and redraws the grid.
        mDirAdapter.update(goodFiles);

    }

    /**
     * File will be pressed
     */
    private void pressFile(File f) {
        // The header shows the chosen file's path instead of the folder until the next changeDir.
        mCurrentFolderView.setText(f.getAbsolutePath());
        mCurrentFile = f;

        // The cast holds because the adapter only creates ViewIconTextFixedWidthFileChoose cells.
        mViewSelected = (ViewIconTextFixedWidth) mViewGrid.getPressedView();
        if (mViewSelected != null)
            mViewSelected.setKeepPressed(true);


    }

    /**
     * Simple list adapter that displays the files of a list
     * (an update of the list is done via update())
     *
     */
    private class DirAdapter extends BaseAdapter {

        /**
         * Replaced as a whole by update; the list passed in is held, not copied.
         */
        private List<File> mFiles;

        public DirAdapter() {
            mFiles = new ArrayList<File>(0);
        }

        public void update(List<File> files) {
            mFiles = files;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return mFiles.get(position);
        }

        @Override
        public long getItemId(int id) {
            // Positions double as ids, since the list has no other stable key.
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled cells came from this adapter, so the cast holds; their icons must be reset
            // because they may have shown the other kind of entry.
            ViewIconTextFixedWidthFileChoose view = (ViewIconTextFixedWidthFileChoose) convertView;
            File file = mFiles.get(position);


            if (view == null) {

                // Created with folder icons, which the branch below overwrites for files.
                view = new ViewIconTextFixedWidthFileChoose(getContext(), mBitmapIconFolderEnabled, mBitmapIconFolderPressed, mMaxFolderWidth, 2);
                Log.w(getClass(), "File: " + file.getName() + " eh um dir? " + file.isDirectory());
                view.setTextColor(mTextColor, mColorPressedState);
            }
            // Both icons are set on every call, so a reused cell never keeps a folder icon for a
            // file or the reverse.
            if (file.isDirectory()) {
                view.setIconEnabled(mBitmapIconFolderEnabled);
                view.setIconPressed(mBitmapIconFolderPressed);
            } else {
                view.setIconEnabled(mBitmapIconFileEnabled);
                view.setIconPressed(mBitmapIconFilePressed);
            }
            view.setText(file.getName());
            return view;
        }
    }

    // icon view whose icons can be swapped when it is reused
    class ViewIconTextFixedWidthFileChoose extends ViewIconTextFixedWidth {
        public ViewIconTextFixedWidthFileChoose(Context context, Bitmap bitmapEnabled, Bitmap bitmapPressed, int maximumWidth, int maxLines) {
            super(context, bitmapEnabled, bitmapPressed, maximumWidth, maxLines);
        }

        /**
         * Assigns the base class's icon fields so a recycled cell can switch between folder and
         * file icons.
         */
        public void setIconEnabled(Bitmap bitmapEnabled) {
            mIconEnabled = bitmapEnabled;
        }

        public void setIconPressed(Bitmap bitmapPressed) {
            mIconPressed = bitmapPressed;
        }
    }
}
