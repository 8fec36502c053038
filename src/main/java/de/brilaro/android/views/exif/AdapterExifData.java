/*
 * Fills a two-column list view with metadata for one image. Each loadData overload gathers a
 * key-to-value map, from a metadata provider, a stream or a file path, along with the file name,
 * path and byte size. It hands these to setDataInternal, which rebuilds mExifAttributes: name and
 * path rows first, then a computed FileSize, image dimensions decoded from a local file when
 * missing, and metadata rows passed through prettyExifEntry for localized labels and formatted
 * values. getView then binds each row to a recycled ViewEntry with alternating background colors.
 * A loadData call must come before the adapter is used, since mExifAttributes is null until then.
 */
package de.brilaro.android.views.exif;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.ImageDecoder;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.R;
import de.brilaro.core.log.Log;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Shows a table of Exif data (key -> value pairs)
 *
 */
class AdapterExifData extends BaseAdapter {
    /**
     * Fixed pixel widths of the label and value columns, 110 and 200 dip. They are passed to each
     * ViewEntry and used by its onMeasure fallback.
     */
    private final int mWidthColumnName;
    private final int mWidthColumnValue;
    private Context mContext;

    /**
     * Rows in display order. Each setDataInternal call replaces the whole list, and it is null
     * before the first one, so getCount and getItem need a prior loadData.
     */
    private ArrayList<ExifEntry> mExifAttributes;

    /**
     * When true, rows use dark text on light backgrounds instead of light text on dark
     * backgrounds.
     */
    private boolean invertTheme=false;
    /**
     * Optional. When set and it returns a non-empty string, that string replaces the raw parent
     * directory in the path row.
     */
    private IPrettyPathProvider mPrettyPathProvider;

    public AdapterExifData(Context ctx) {
        this(ctx,false,null);
    }

    public AdapterExifData(Context ctx, boolean invertTheme, IPrettyPathProvider provider) {
        super();
        this.mContext = ctx;
        this.mWidthColumnName = UIProperties.dipToPix(110);
        this.mWidthColumnValue = UIProperties.dipToPix(200);
        this.invertTheme = invertTheme;
        this.mPrettyPathProvider = provider;
    }

    @Override
    public int getCount() {
        return mExifAttributes.size();
    }

    @Override
    public Object getItem(int position) {
        return mExifAttributes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Only one row type exists, so any convertView handed back is a ViewEntry and the cast in
        // getView holds.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewEntry view;

        if (convertView == null) {
            view = new ViewEntry(mContext, mWidthColumnName, mWidthColumnValue, invertTheme);
        } else {
            view = (ViewEntry) convertView;
        }

        ExifEntry entry = mExifAttributes.get(position);
        view.setModel(entry.key, entry.value);
        // Even positions get the even color, so rows alternate no matter which recycled view is
        // reused for a position.
        view.setBackgroundEven(position % 2 == 0);

        return view;
    }

    /**
     *
     * @param pool may be null
     * @param dto
     * @param providerInfo
     * @param tags
     */
    public void loadData(final DataSourcePool pool, final DTO dto, final MetaTags.IExifRead providerInfo,
                         final List<ExifTags> tags) {
        

        // The id's path string serves as the data path. setDataInternal takes the file name and
        // parent directory from it, and uses its on-disk length when no blob size is known.
        String absPath = dto.get(DTId.class).get().toPath().toString();

        String prettyPath = null;
        if(mPrettyPathProvider != null){
            prettyPath = mPrettyPathProvider.getPrettyPath(dto.get(DTId.class).get());
        }

        String displayName = null;
        if(dto.get(DTDisplayName.class).isOk()){
            displayName =  dto.get(DTDisplayName.class).get();
        }

        UtilBitmap.decodeInfo(SkiaGraphics.getInstance(),pool, dto.get(DTId.class).get());
        // A missing blob size is passed as 0, which setDataInternal reads as unknown and replaces
        // with the file length.
        setDataInternal(providerInfo.toMap(),tags,absPath, displayName,dto.get(DTBlobSize.class).isOk()?dto.get(DTBlobSize.class).get():0, prettyPath);
    }


    public void loadData(DataSourcePool pool, DTO dto,final InputStream in, final List<ExifTags> tags) {
        // A null entry map becomes an empty one, so the file name, path and size rows can still be
        // shown.
        Map<String,String> metaData = MetaTags.loadFromStream(in).getEntries();
        if (metaData == null) {
            metaData = new HashMap<>();
        }

        String absPath = dto.get(DTId.class).get().toPath().toString();

        String prettyPath = null;
        if(mPrettyPathProvider != null){
            prettyPath = mPrettyPathProvider.getPrettyPath(dto.get(DTId.class).get());
        }

        String displayName = null;
        if(dto.get(DTDisplayName.class).isOk()){
            displayName =  dto.get(DTDisplayName.class).get();
        }

        UtilBitmap.decodeInfo(SkiaGraphics.getInstance(),pool, dto.get(DTId.class).get());
        // Copying into a TreeMap gives a map that setDataInternal adds FileSize and dimensions to,
        // keyed in raw-name order; an unfiltered list is re-sorted by label afterwards anyway.
        setDataInternal(metaData = new TreeMap<>(metaData),tags,absPath, displayName,dto.get(DTBlobSize.class).isOk()?dto.get(DTBlobSize.class).get():0,prettyPath);
    }
    /**
     * Shows only attributes with valid values and attribute in given list
     * 
     * @param tags
     */
    public void loadData(File file, List<ExifTags> tags) {
        setFilename(file.getAbsolutePath(), tags);
    }

    private void setFilename(String filename) {
    	setFilename(filename, null);
    }

    @SuppressWarnings("unused")
    private void setFilename(String filename, List<ExifTags> include) {

        Map<String,String> metaData = MetaTags.loadFromFile(filename).getEntries();
        if (metaData == null) {
            metaData = new HashMap<>();
        }
        
        UtilBitmap.decodeInfo(SkiaGraphics.getInstance(),VFS.getDefault(), Id.create(VFS.getDefault().getId(), Path.parse(filename).get()));
        // No display name, byte size or pretty path is known here, so the rows show
        // file.getName(), the raw directory and file.length().
        setDataInternal(metaData = new TreeMap<>(metaData),include,filename, null,0,null);
    }

    /**
     * Shows only attributes with value and in given list
     *
     * @param metaData
     * @param filter
     * @param data
     */
    private void setDataInternal(Map<String,String> metaData, List<ExifTags> filter, String data, String targetName, long byteSize, String prettyPath) {
        // Rows are built in this order: file name, path, then metadata. With a filter, the
        // metadata follows the filter's order. Without one, all rows, name and path included, are
        // sorted by label at the end.
        mExifAttributes = new ArrayList<ExifEntry>();
        File file = null;
        if(data != null){
            file = new File(data);

            // Cuts at the last separator to keep only the parent directory, e.g.
            // /sdcard/DCIM/a.jpg gives /sdcard/DCIM.
            String path = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator));


            // filename
            if (targetName != null) {
                mExifAttributes.add(new ExifEntry(mContext.getString(R.string.exif_tag_filename),targetName));
                
            } else {
                mExifAttributes.add(new ExifEntry(mContext.getString(R.string.exif_tag_filename),file.getName()));
            }
            // path
            if(prettyPath == null || prettyPath.isEmpty()){
                mExifAttributes.add(new ExifEntry(mContext.getString(R.string.exif_tag_path), path));
            }

        }
        // A pretty path is shown even when data is null, since no raw path exists to show in that
        // case.
        if(prettyPath != null && !prettyPath.isEmpty()){
            mExifAttributes.add(new ExifEntry(mContext.getString(R.string.exif_tag_path), prettyPath));
        }

        long fsizeByte;
        // A size of 0 means unknown. The local file length is used when there is a file, and -1
        // suppresses the FileSize entry when there is neither a size nor a file.
        if(byteSize == 0 && file != null){
             fsizeByte = file.length();
        }else if(byteSize != 0){
            fsizeByte = byteSize;
        }else{
            fsizeByte = -1;
        }

        float fsizeKByte = fsizeByte / 1024.0f;
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        if (fsizeByte >= 0) {
            // Switches to MB at 1000 KB while dividing by 1024. For example, 2,097,152 bytes is
            // 2048 KB and shows as 2 MB, while 512,000 bytes shows as 500 KB. Values keep at most
            // two fraction digits in the default locale.
            if (fsizeKByte >= 1000) {
                metaData.put("FileSize", nf.format(fsizeKByte /= 1024.0f) + " MB");
            } else {
                metaData.put("FileSize", nf.format(fsizeKByte) + " KB");
            }
        }

        // The image header is decoded only when a dimension is missing and the path names an
        // existing file. The rotated size is stored, so the reported width and height match the
        // upright image. A decoding failure is logged and leaves the map as it was.
        if (!(metaData.containsKey("ExifImageWidth") && metaData.containsKey("ExifImageLength")) && file != null && file.exists()) {
            try {
                ImageInfo info = ImageDecoder.decodeInfo(file);
                if (info != null) {
                    metaData.put("ExifImageWidth",String.valueOf(info.getRotatedSize().getWidth()));
                    metaData.put("ExifImageLength",String.valueOf(info.getRotatedSize().getHeight()));
                }
            }catch (Exception e){
                LoggerFactory.getLogger(getClass()).warn("failed to parse imageInfo from file ",e);
            }
        }

        if (filter != null) {
            for (ExifTags tag : filter) {
                if (metaData.containsKey(tag.getTagName())) {
                    // Orientation 1 means no rotation, so it gets no row.
                    if (tag.getTagName().equals("Orientation") && metaData.get(tag.getTagName()).equals("1")) {
                        continue;
                    }

                    // A value of exactly "0" is hidden for every tag, which also hides a Flash
                    // value of 0.
                    if (metaData.get(tag.getTagName()).equals("0")) {
                        continue;
                    }
                    ExifEntry exifEntry = this.prettyExifEntry(tag.getTagName(), metaData.get(tag.getTagName()));

                    // ExifEntry.equals compares label and formatted value. Tags sharing a label,
                    // such as ImageWidth and ExifImageWidth, therefore collapse to one row when
                    // their values match.
                    if (!mExifAttributes.contains(exifEntry)) {
                        mExifAttributes.add(exifEntry);
                    }
                }
            }
        } else {
            for (Map.Entry<String,String> entry: metaData.entrySet()) {
                if (entry.getKey().equals("Orientation") && entry.getValue().equals("1")) {
                    continue;
                }

                if (entry.getValue().equals("0")) {
                    continue;
                }

                ExifEntry exifEntry = this.prettyExifEntry(entry.getKey(), entry.getValue());
                if (!mExifAttributes.contains(exifEntry)) {
                    mExifAttributes.add(exifEntry);
                }
            }
            // Sorted by displayed label, so the order follows the localized strings rather than
            // the raw tag names.
            Collections.sort(mExifAttributes, new Comparator<ExifEntry>() {
				@Override
				public int compare(ExifEntry lhs, ExifEntry rhs) {
					return lhs.key.compareTo(rhs.key);
				}
            });
        }
    }



    // TODO Table for pretty printed value!!
    private ExifEntry prettyExifEntry(String key, String value) {
        // Maps a raw tag name to a localized label and formats known values; unknown tags keep
        // their trimmed name and raw value. Only the key is trimmed, so the value checks below see
        // the value exactly as given.
        ExifEntry exifEntry = new ExifEntry();
        key = key.trim();
        if ("DateTimeOriginal".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_datetaken);
        } else if ("ExifImageLength".equals(key) || "ImageLength".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_height);
        } else if ("ExifImageWidth".equals(key) || "ImageWidth".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_width);
        } else if ("Orientation".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_orientation);
        } else if ("Make".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_make);
        } else if ("Model".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_model);
        } else if ("FocalLength".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_focallength);
        } else if ("ShutterSpeedValue".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_shutterspeed);
        } else if ("ISOSpeedRatings".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_iso);
        } else if ("Flash".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_flash);
        } else if ("ApertureValue".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_aperture);
        } else if ("ExposureTime".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_exposure);
        } else if ("Software".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_software);
        } else if ("Copyright".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_copyright);
        } else if ("GPSLatitude".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_gpslatitude);
        } else if ("GPSLongitude".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_gpslongitude);
        } else if ("GPSAltitude".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_altitude);
        } else if ("FileSize".equals(key)) {
            exifEntry.key = mContext.getString(R.string.exif_tag_filesize);
        } else if(ExifTags.ColorProfile.getTagName().equals(key)){
            exifEntry.key = mContext.getString(ExifTags.ColorProfile.getResId());
        } else {
            exifEntry.key = key;
        }

        if ("Flash".equals(key)) {
            // For a numeric value, bit 0 tells whether the flash fired; any other value that is
            // not empty and not "0" counts as the flash having fired.
            boolean fired = value != null && !"".equals(value) && !"0".equals(value) && value.length() != 0;
            if (fired) {
                try {
                    // E.g. 16 gives 16 & 1 = 0, so no flash, while 25 gives 1, so the flash fired.
                    fired = (Integer.parseInt(value.trim()) & 1) != 0;
                } catch (NumberFormatException e) {
                    // not numeric, keep the rule above
                }
            }
            if (fired) {
                exifEntry.value = mContext.getString(R.string.exif_tag_flash_used);
            } else {
                exifEntry.value = mContext.getString(R.string.exif_tag_flash_no);
            }
        } else if ("Orientation".equals(key)) {
            if ("1".equals(value)) {
                exifEntry.value = mContext.getString(R.string.exif_tag_orientation_1);
            } else if ("3".equals(value)) {
                exifEntry.value = mContext.getString(R.string.exif_tag_orientation_3);
            } else if ("6".equals(value)) {
                exifEntry.value = mContext.getString(R.string.exif_tag_orientation_6);
            } else if ("8".equals(value)) {
                exifEntry.value = mContext.getString(R.string.exif_tag_orientation_8);
            } else {
                exifEntry.value = value;
            }
        } else if ("DateTimeOriginal".equals(key)) {
            Date date = null;
            // Tries each entry of MetaTags.DATE_FORMATS in order and stops at the first that
            // parses. SimpleDateFormat.parse can succeed on a leading part of the text, so earlier
            // formats take precedence.
            for(String format : MetaTags.DATE_FORMATS){
                try {
                    date = new SimpleDateFormat(format).parse(value);
                    break;
                } catch (ParseException e) {
                    continue;
                }
            }
            
            if(date != null){
                exifEntry.value = date.toLocaleString();
            }else {
                Log.e(getClass(), "Unknown date format "+value);
                // fall back
                try {
                    // A purely numeric value is read as milliseconds since the epoch in UTC and
                    // shown in the Exif timestamp layout. Anything else is shown unchanged.
                    DateTime dt = DateTime.forInstant(Long.parseLong(value), new SimpleTimeZone(0, "UTC"));
                    exifEntry.value = dt.format("YYYY:MM:DD hh:mm:ss", Locale.getDefault());
                } catch (NumberFormatException e) {
                    exifEntry.value = value;
                }
            }


        } else if ("FocalLength".equals(key) || "ApertureValue".equals(key) || "GPSAltitude".equals(key) || "ShutterSpeedValue".equals(key)) {
            // These values are rationals such as "50/1", shown as 50 mm; a value without '/' is
            // read as a plain decimal.
            exifEntry.value = ""
                            + NumberFormat.getNumberInstance().format(value.indexOf('/') < 0 ? Float.parseFloat(value.trim()) :
                                            Float.parseFloat(value.substring(0, value.indexOf('/')))
                                                            / Float.parseFloat(value.substring(value.indexOf('/') + 1, value.length())));
            // E.g. FocalLength 50/1 gives 50 mm and ApertureValue 28/10 gives f/2.8. The number
            // follows the default locale, so the decimal separator may be a comma.
            if ("FocalLength".equals(key)) {
                exifEntry.value += " mm";
            }
            if ("ApertureValue".equals(key)) {
                exifEntry.value = "f/" + exifEntry.value;
            }
        } else if ("ExposureTime".equals(key)) {
            // The value is kept as given, e.g. 1/125 becomes 1/125 followed by the localized word
            // for seconds.
            exifEntry.value = value + " " + mContext.getString(R.string.seconds);
        } else if("GPSLatitude".equals(key) || "GPSLongitude".equals(key)){
            // Converts degrees, minutes and seconds to decimal degrees. The default number format
            // keeps up to three fraction digits.
            exifEntry.value = "" + NumberFormat.getNumberInstance().format(convertToDegree(value));
        } else {
            exifEntry.value = value;
        }
        
        
        return exifEntry;
    }

    /**
     * Expects three comma-separated rationals for degrees, minutes and seconds. E.g. 48/1,8/1,30/1
     * gives 48 + 8/60 + 30/3600 = 48.1417. Fewer than three parts, or a part without '/', throws
     * ArrayIndexOutOfBoundsException; non-numeric parts throw NumberFormatException.
     */
    private Float convertToDegree(String stringDMS){
       float result = 0;
       String[] DMS = stringDMS.split(",", 3);

       String[] stringD = DMS[0].split("/", 2);
       Double D0 = new Double(stringD[0]);
       Double D1 = new Double(stringD[1]);
       Double degreeD = D0/D1;

       String[] stringM = DMS[1].split("/", 2);
       Double M0 = new Double(stringM[0]);
       Double M1 = new Double(stringM[1]);
       Double minuteM = M0/M1;

       String[] stringS = DMS[2].split("/", 2);
       Double S0 = new Double(stringS[0]);
       Double S1 = new Double(stringS[1]);
       Double secondS = S0/S1;

       Double res = degreeD + (minuteM / 60d) + (secondS / 3600d);
       result =  res.floatValue();

       return result;
    }

    /**
     * On entry in the metadata table with a key and value
     */
    private class ExifEntry {
        public ExifEntry() {

        }

        public ExifEntry(String key, String value) {
            super();
            this.key = key;
            this.value = value;
        }

        /**
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;

            if (o instanceof ExifEntry) {
                result = this.getKey().equals(((ExifEntry) o).getKey()) && this.getValue().equals(((ExifEntry) o).getValue());
            }

            return result;
        }

        public String key;
        public String value;

        public String getKey() {
            return this.key;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * One row: a bold, right-aligned label and a left-aligned value side by side, each in a
     * fixed-width column with 1 dip margins.
     */
    private class ViewEntry extends LinearLayout {
        private TextView mTextKey;
        private TextView mTextValue;
        private final int mWidthColumnName;
        private final int mWidthColumnValue;
        private boolean invertTheme;

        /**
         * Background colors for even and odd rows: the dark pair by default, the light pair when
         * the theme is inverted.
         */
        private final int COLOR_EVEN = 0xff6d6d6d;
        private final int COLOR_EVEN_LIGHT = 0xffe6e6e6;
        private final int COLOR_ODD = 0xff545454;
        private final int COLOR_ODD_LIGHT = 0xffffffff;

        private final int TEXT_COLOR_LIGHT = 0xffffffff;
        private final int TEXT_COLOR_DARK = 0xff000000;

        public ViewEntry(Context context, int widthColumnName, int widthColumnValue, boolean invertTheme) {
            super(context);
            setOrientation(HORIZONTAL);
            this.mWidthColumnName = widthColumnName;
            this.mWidthColumnValue = widthColumnValue;
            this.invertTheme = invertTheme;

            mTextKey = new TextView(context);
            mTextKey.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            mTextKey.setTextColor(invertTheme ? TEXT_COLOR_DARK : TEXT_COLOR_LIGHT);
            mTextKey.setTextSize(13);
            mTextKey.setTypeface(Typeface.DEFAULT_BOLD);
            LayoutParams lp = new LayoutParams(mWidthColumnName, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(UIProperties.dipToPix(1), UIProperties.dipToPix(1), UIProperties.dipToPix(1), UIProperties.dipToPix(1));
            addView(mTextKey, lp);

            mTextValue = new TextView(context);
            mTextValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            mTextValue.setTextColor(invertTheme ? TEXT_COLOR_DARK : TEXT_COLOR_LIGHT);
            mTextValue.setTextSize(13);
            mTextValue.setTypeface(Typeface.DEFAULT);
            lp = new LayoutParams(mWidthColumnValue, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(UIProperties.dipToPix(1), UIProperties.dipToPix(1), UIProperties.dipToPix(1), UIProperties.dipToPix(1));
            addView(mTextValue, lp);
        }

        public void setModel(String key, String value) {
            // The label gets a trailing colon here, so callers pass it without one.
            mTextKey.setText(key + ":");
            mTextValue.setText(value);
        }

        public void setBackgroundEven(boolean even) {
        	if (invertTheme) {
        		setBackgroundColor(even ? COLOR_EVEN_LIGHT : COLOR_ODD_LIGHT);
        	} else {
        		setBackgroundColor(even ? COLOR_EVEN : COLOR_ODD);
        	}
            
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the children's widths from the previous measure pass. On the first pass these
            // are 0, so the summed column widths are used instead. Either way the row gets an
            // exact width, with margins not included.
            int newWidth = 0;
            if (mTextKey != null) {
                newWidth += mTextKey.getMeasuredWidth();
            }
            if (mTextValue != null) {
                newWidth += mTextValue.getMeasuredWidth();
            }

            if (newWidth == 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(mWidthColumnName + mWidthColumnValue, MeasureSpec.EXACTLY);
            } else {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
