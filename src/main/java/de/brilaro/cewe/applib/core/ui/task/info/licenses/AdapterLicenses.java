/*
 * Builds the rows of an expandable list that describes the app and lists the third-party libraries
 * it uses together with their licenses. The constructor flattens everything into typed rows: an
 * info row, a title row, then one row per library sorted by name, where libraries come from
 * merging the license entries of the XML bundles by project name. Group views pick a view class by
 * row type, while each library's child 0 shows its project and source URLs and disclaimers, and
 * children 1..n each show one license link. The listener given to setListener is captured by each
 * license line when it is built, so it must be set before children are expanded.
 */
package de.brilaro.cewe.applib.core.ui.task.info.licenses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.info.licenses.disclaimer.DisclaimerEntry;
import de.brilaro.cewe.applib.core.ui.task.info.licenses.license.Bundle;
import de.brilaro.cewe.applib.core.ui.task.info.licenses.license.Entry;
import de.brilaro.cewe.applib.core.ui.task.info.licenses.license.InfoBundle;
import de.brilaro.cewe.applib.core.ui.task.info.licenses.license.License;
import de.brilaro.cewe.applib.core.ui.task.info.licenses.license.LicenseFactory;
import de.brilaro.cewe.applib.core.ui.task.info.licenses.license.Meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AdapterLicenses extends BaseExpandableListAdapter {
    private Context mContext;
    /**
     * Flat row list built once in the constructor; a row's index is both its group position and
     * its group id.
     */
    private List<ViewObject> mInfos;
    /**
     * May be null, in which case license lines are built without the button that shows the full
     * license text.
     */
    private IAdapterLicense mListener;

    public AdapterLicenses(Context context) {
        mContext = context;
        mInfos = new ArrayList<>();
        // The info row carries no model; its view builds all of its content itself.
        mInfos.add(new ViewObject(ViewObject.ENTRY_INFO, null));
        mInfos.add(new ViewObject(ViewObject.ENTRY_TITLE, mContext.getString(R.string.tabs_about_software_licenses)));
        List<GroupLibrary> mList = groupPerLibraryName(InfoBundle.getXMLBundles());
        // HashMap order is arbitrary, so rows are sorted here; String.compareTo is case-sensitive,
        // e.g. "Zlib" sorts before "apache" because 'Z' (90) is below 'a' (97).
        Collections.sort(mList, (o1, o2) -> o1.name.compareTo(o2.name));
        for (GroupLibrary library : mList) {
            mInfos.add(new ViewObject(ViewObject.ENTRY_LIBRARY, library));
        }
    }

    @Override
    public int getGroupCount() {
        return mInfos.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A library gets one extra child for its info block, e.g. two licenses give three
        // children; info and title rows report one child, which renders as an empty layout.
        if (getGroup(groupPosition).getType() == ViewObject.ENTRY_LIBRARY) {
            return ((GroupLibrary) getGroup(groupPosition).getModel()).apis.size() + 1;
        }
        return 1;
    }

    @Override
    public ViewObject getGroup(int groupPosition) {
        return mInfos.get(groupPosition);
    }

    @Override
    public GroupLicense getChild(int groupPosition, int childPosition) {
        if (getGroup(groupPosition).getType() == ViewObject.ENTRY_LIBRARY) {
            // Child 0 of a library is the project info block rather than a license, so there is no
            // model for it.
            if (childPosition == 0) {
                return null;
            } else {
                return ((GroupLibrary) getGroup(groupPosition).getModel()).apis.get(childPosition - 1);
            }
        }

        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        GroupLicense groupApi = getChild(groupPosition, childPosition);

        // Gives 0 for info children and for non-library groups; GroupLicense does not override
        // hashCode, so this is the object's identity hash, which does not change because the rows
        // are never rebuilt.
        return groupApi == null ? 0 : groupApi.hashCode();
    }

    @Override
    public boolean hasStableIds() {
        // Group ids are positions and the row list never changes after construction, so ids stay
        // stable.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewObject view = getGroup(groupPosition);
        if (view.getType() == ViewObject.ENTRY_INFO) {
            // The info view's content is fixed when it is constructed, so a reused instance is
            // returned unchanged.
            if (convertView == null || !(convertView instanceof InfoAboutSoftware)) {
                convertView = new InfoAboutSoftware(mContext);
                return convertView;
            }

            return (InfoAboutSoftware) convertView;
        } else if (view.getType() == ViewObject.ENTRY_LIBRARY) {
            MView eView;
            if (convertView == null || !(convertView instanceof MView)) {
                eView = new MView(mContext);
            } else {
                eView = (MView) convertView;
            }

            // A recycled view may still show another library, so the name is always set again.
            eView.setGroup((GroupLibrary) view.getModel());

            return eView;
        } else if (view.getType() == ViewObject.ENTRY_TITLE) {
            EntryTitle eView;
            if (convertView == null || !(convertView instanceof EntryTitle)) {
                eView = new EntryTitle(mContext);
            } else {
                eView = (EntryTitle) convertView;
            }
            eView.setTitle((String) view.getModel());

            return eView;
        }

        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Links inside children still react to taps through LinkMovementMethod and the click
        // listener, even though rows are not selectable.
        return false;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // convertView is ignored, so a fresh layout is built for every child on every call.
        LinearLayout lay = new LinearLayout(mContext);
        lay.setOrientation(LinearLayout.VERTICAL);

        if (childPosition == 0 && getGroup(groupPosition).getType() == ViewObject.ENTRY_LIBRARY) {
            // This cast assumes the group is a library. Info and title groups skip this block, so
            // their child stays empty.
            addLibraryLines(mContext, (GroupLibrary) (getGroup(groupPosition).getModel()), lay);
        }
        // True for child 0 of a library, which then holds only the info block, and for every child
        // of info and title rows.
        if (getChild(groupPosition, childPosition) == null) {
            return lay;
        }

        // Child positions are shifted by one to skip the info child, e.g. child 2 shows apis[1].
        addLicenseLine(mContext, (GroupLibrary) (getGroup(groupPosition).getModel()), lay, childPosition - 1, mListener);

        return lay;
    }

    /**
     * Each bundle contributes both its top-level license entries and those under its parts into
     * one map keyed by project name; the map's order is lost, which the constructor makes up for
     * by sorting.
     */
    private List<GroupLibrary> groupPerLibraryName(List<Bundle> mBundles) {
        HashMap<String, GroupLibrary> mLibraries = new HashMap<>();

        for (Bundle xmlBundle : mBundles) {
            License license = xmlBundle.getLicense();
            getLibraries(xmlBundle, mLibraries, license.getEntries());
            getLibraries(xmlBundle, mLibraries, license.getParts().getEntries());
        }

        return new ArrayList<>(mLibraries.values());
    }

    private void getLibraries(Bundle bundle, HashMap<String, GroupLibrary> mLibraries, List<Entry> pEntries) {
        for (Entry entry : pEntries) {
            // Entries without a license link are skipped entirely, even when they carry project or
            // source links.
            if (entry.getLicenseLink() != null) {
                // For a project that is already known, only its license is merged in: it is added
                // unless an equal GroupLicense (same name, url and full text) is present. URLs and
                // disclaimers of later entries are dropped, so the first entry seen for a name
                // wins.
                if (mLibraries.containsKey(getTitleAPI(bundle.getMeta(), entry))) {
                    GroupLibrary library = mLibraries.get(getTitleAPI(bundle.getMeta(), entry));
                    GroupLicense nApi = createGroupLicense(entry);
                    boolean toadd = true;
                    for (GroupLicense api : library.apis) {
                        if (api.equals(nApi)) {
                            toadd = false;
                        }
                    }
                    if (toadd) {
                        library.apis.add(nApi);
                    }
                } else {
                    // The first entry for a name sets the library's URLs and disclaimers and its
                    // first license, so apis is never empty.
                    GroupLibrary library = new GroupLibrary();
                    library.name = getTitleAPI(bundle.getMeta(), entry);
                    library.projectUrl = entry.getProjectLink();
                    library.sourceUrl = entry.getSourceLink();
                    // disclaimers stays null unless both the disclaimer and its entry list are
                    // present; addLibraryLines checks for that null.
                    if (entry.getProjectDisclaimer() != null && entry.getProjectDisclaimer().getEntry() != null) {
                        library.disclaimers = entry.getProjectDisclaimer().getEntry();
                    }

                    List<GroupLicense> apis = new ArrayList<>();
                    apis.add(createGroupLicense(entry));
                    library.apis = apis;

                    mLibraries.put(getTitleAPI(bundle.getMeta(), entry), library);
                }
            }
        }
    }

    @NonNull
    private GroupLicense createGroupLicense(Entry entry) {
        GroupLicense grApi = new GroupLicense();
        // The display name is derived from the link by LicenseFactory, while url keeps the raw
        // link.
        grApi.name = LicenseFactory.getStringLicense(entry.getLicenseLink());
        grApi.url = entry.getLicenseLink();
        // fullLicense stays null without a custom license, and a null value means no show button
        // on that line.
        if (entry.getCustomLicense() != null) {
            grApi.fullLicense = entry.getCustomLicense().getValue();
        }

        return grApi;
    }

    /**
     * The project name serves both as the grouping key and as the text shown in the library row.
     */
    private String getTitleAPI(Meta meta, Entry entry) {
        return entry.getProjectName();
    }


    /**
     * Adds one line per non-null URL, then one per disclaimer; if all are null the child is an
     * empty layout. Disclaimer text passes through Html.fromHtml, and its empty URL yields an
     * anchor with no visible text.
     */
    private static void addLibraryLines(Context context, GroupLibrary library, LinearLayout linearLayout) {
        if (library.projectUrl != null) {
            View view = new MViewLine(context, context.getResources().getString(R.string.hint_project_url) + ": ", library.projectUrl, null, false);
            linearLayout.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        if (library.sourceUrl != null) {
            View view = new MViewLine(context, context.getResources().getString(R.string.hint_source_url) + ": ", library.sourceUrl, null, false);
            linearLayout.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        if (library.disclaimers != null) {
            for (DisclaimerEntry disclaimer : library.disclaimers) {
                View view = new MViewLine(context, disclaimer.getDisclaimer(), "", null, false);
                linearLayout.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    private static void addLicenseLine(Context context, GroupLibrary library, LinearLayout linearLayout, int position, IAdapterLicense listener) {
        // Skips positions past the license list without adding a view.
        if (position >= library.apis.size()) {
            return;
        }

        GroupLicense entry = library.apis.get(position);
        // With brackets on, a license named "MIT" with url u renders as "MIT (u)", where u is a
        // link to itself.
        View view = new MViewLine(context, entry.name, entry.url, listener, true, entry.fullLicense);

        linearLayout.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Only lines built after this call see the new listener, because each MViewLine captures it in
     * its constructor.
     */
    public void setListener(IAdapterLicense listener) {
        mListener = listener;
    }

    /**
     * View with library name
     */
    static class MView extends RelativeLayout {
        private View viewDivisor;
        private TextView mName;
        private int mHeight;

        public MView(Context context) {
            super(context);

            // Row height shared by the arrow icon and the name text.
            mHeight = UIProperties.GetMinSize();

            viewDivisor = new View(context);
            // Fixed ids only need to be unique inside this layout so that the relative rules below
            // can refer to them.
            viewDivisor.setId(11);
            viewDivisor.setBackgroundColor(0xffeaeaea);
            // A 2dp divider drawn across the top of every library row.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(2.0f));
            params.setMargins(0, 0, 0, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            addView(viewDivisor, params);

            // Add the icon ExpandableList to the right
            ImageView iconView = new ImageView(getContext());
            Bitmap iconOrig = Utils.colorBitmap(getContext(), R.drawable.uis_start_ico_arrow_down, getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
            // The arrow drawable is tinted and then scaled to a square bitmap before it is shown.
            iconView.setImageDrawable(new BitmapDrawable(getContext().getResources(), Bitmap.createScaledBitmap(iconOrig, UIProperties.dipToPix(20.0f, 10.0f), UIProperties.dipToPix(20.0f, 10.0f), true)));
            iconView.setId(22);
            iconView.setPadding(0, 0, UIProperties.GetMargin(), 0);

            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mHeight);
            params.addRule(RelativeLayout.BELOW, viewDivisor.getId());
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            addView(iconView, params);

            // Add the name of the expandable list
            mName = new TextView(context);
            mName.setId(23);
            mName.setPadding(0, 0, 0, 0);
            mName.setTypeface(Typeface.DEFAULT_BOLD);
            mName.setGravity(Gravity.CENTER_VERTICAL);
            mName.setLines(1);

            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mHeight);
            params.addRule(RelativeLayout.BELOW, viewDivisor.getId());
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Keeping the name left of the icon, together with the single line, stops long names
            // from running under the arrow.
            params.addRule(RelativeLayout.LEFT_OF, iconView.getId());
            addView(mName, params);

        }

        /**
         * Only the name depends on the library; everything else is built once in the constructor.
         */
        public void setGroup(GroupLibrary library) {
            mName.setText(library.name);
        }
    }

    /**
     * Line with a name and a link, optionally with a button that shows the full license text
     */
    static class MViewLine extends RelativeLayout {
        private TextView mName;
        private TextView mPlainLicense;

        public MViewLine(Context context, String name, String url, IAdapterLicense pAdapter, boolean addbrackets) {
            this(context, name, url, pAdapter, addbrackets, null);
        }

        public MViewLine(Context context, String name, String url, IAdapterLicense pAdapter, boolean addbrackets, String plainLicense) {
            super(context);

            int margin = UIProperties.GetMargin();
            int padding = UIProperties.GetPadding();
            mName = new TextView(context);
            // Name and link are joined into one HTML string without escaping, so markup inside
            // either is interpreted.
            mName.setText(Html.fromHtml(name + createHrefLink(url, addbrackets)));

            // Needed for the anchor produced by createHrefLink to open on tap.
            mName.setMovementMethod(LinkMovementMethod.getInstance());
            mName.setLinkTextColor(getContext().getResources().getColor(R.color.href));
            mName.setGravity(Gravity.CENTER_VERTICAL);
            mName.setPadding(0, padding, 0, padding);
            // The show button is placed RIGHT_OF this id.
            mName.setId(33333);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, 0, 0);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            addView(mName, params);

            // The button appears only when there is both a full license text and a listener to
            // receive it; otherwise the line is just name and link.
            if (plainLicense != null && pAdapter != null) {
                mPlainLicense = new TextView(context);
                mPlainLicense.setText(context.getResources().getString(R.string.license_show));
                mPlainLicense.setTextColor(getContext().getResources().getColor(R.color.href));
                mPlainLicense.setGravity(Gravity.CENTER_VERTICAL);
                mPlainLicense.setPadding(0, padding, 0, padding);
                // The lambda captures this line's license text, so each button reports its own
                // license to the listener.
                mPlainLicense.setOnClickListener(v -> pAdapter.openPlainLicense(plainLicense));
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.RIGHT_OF, mName.getId());
                addView(mPlainLicense, params);
            }
        }

        private String createHrefLink(String link, boolean brackets) {
            // The link serves as both target and visible text; a null link is concatenated as the
            // text "null".
            String href = "<a href='" + link + "'>" + link + "</a>";
            if (brackets) {
                href = " (" + href + ")";
            }

            return href;
        }
    }

    static class InfoAboutSoftware extends LinearLayout {

        private Context mContext;

        public InfoAboutSoftware(Context context) {
            super(context);
            mContext = context;

            // The "$version" placeholder in the about text is replaced with the app's version
            // name, then the introduction is appended and the whole string is parsed as HTML.
            String description = mContext.getString(R.string.dialog_about).replace("$version", AppLibSpecificsFactory.getAppSpecifics().getCEWEVersionName());
            description += mContext.getString(R.string.about_software_introduction_text);

            TextView descView = new TextView(mContext);
            descView.setText(Html.fromHtml(description));
            descView.setMovementMethod(LinkMovementMethod.getInstance());
            descView.setLinkTextColor(getContext().getResources().getColor(R.color.href));

            addView(descView);
        }
    }

    static class EntryTitle extends LinearLayout {
        private TextView mTitleView;
        private Context mContext;

        public EntryTitle(Context context) {
            super(context);
            mContext = context;

            // Twice the margin, above and below the title.
            int padding = UIProperties.GetMargin() * 2;

            mTitleView = new TextView(mContext);
            mTitleView.setTextAppearance(getContext(), R.style.TextAppearance_Medium);
            mTitleView.setTextColor(getContext().getResources().getColor(R.color.dialog_description_color));
            mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
            mTitleView.setPadding(0, padding, 0, padding);
            addView(mTitleView);
        }

        public void setTitle(String title) {
            mTitleView.setText(title);
        }
    }

    /**
     * The type tags what model holds: null for INFO, a String for TITLE and a GroupLibrary for
     * LIBRARY; the casts in the adapter rely on this pairing.
     */
    static class ViewObject {
        public static final int ENTRY_INFO = 0;
        public static final int ENTRY_LIBRARY = 1;
        public static final int ENTRY_TITLE = 2;
        private int type;
        private Object model;

        public ViewObject(int pType, Object pModel) {
            type = pType;
            model = pModel;
        }

        public int getType() {
            return type;
        }

        public Object getModel() {
            return model;
        }
    }

    /**
     * Receives the full license text when a license line's show button is tapped.
     */
    interface IAdapterLicense {
        void openPlainLicense(String message);
    }

    /**
     * One library row: its project name, optional project and source URLs, its distinct licenses
     * and optional disclaimers.
     */
    public static class GroupLibrary {
        String name;
        String projectUrl;
        String sourceUrl;
        List<GroupLicense> apis;
        List<DisclaimerEntry> disclaimers;
    }

    /**
     * Holds a license link
     */
    public static class GroupLicense {
        String name;
        String url;
        String fullLicense;

        /**
         * Equality over name, url and fullLicense, used to skip duplicate licenses when entries
         * are merged into a library.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GroupLicense that = (GroupLicense) o;

            // Each field is compared null-safely: two nulls count as equal, while null against a
            // value does not.
            if (name != null ? !name.equals(that.name) : that.name != null) return false;
            if (url != null ? !url.equals(that.url) : that.url != null) return false;
            return fullLicense != null ? fullLicense.equals(that.fullLicense) : that.fullLicense == null;

        }

    }
}
