/*
 * Lists the visible sources that are not online sources as simple rows with an icon and a name. It
 * keeps a snapshot list that is rebuilt before each notify and after every login status change.
 * destroy must be called to drop the login listener.
 */
package de.brilaro.android.filepicker;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.filepicker.IconFactory;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Destroyable;

public class SourceAdapterLocal extends BaseAdapter implements Destroyable {

    private final ISourceManager                              mSM;
    private       List<ISourceManager.ISource>                mListSources = new ArrayList<>();
    private final ISourceManager.OnLoginStatusChangedListener mOnLoginStatusChangedListener;

    SourceAdapterLocal(ISourceManager sm) {
        mSM = sm;
        updateList();
        mOnLoginStatusChangedListener = SM.get().registerOnLoginStatusChangedListener((source, isLogged_in) -> {
            notifyDataSetInvalidated();
        });
    }

    @Override
    public void notifyDataSetChanged() {
        updateList();
        super.notifyDataSetChanged();
    }


    @Override
    public void notifyDataSetInvalidated() {
        updateList();
        super.notifyDataSetInvalidated();


    }

    /**
     * Online sources are left out even when visible, so this list holds only local ones.
     */
    private void updateList() {
        ArrayList<ISourceManager.ISource> newList = new ArrayList<>();
        for (ISourceManager.ISource src : mSM.getSources()) {
            if (src.isVisible() && !src.isOnlineSource()) {
                newList.add(src);
            }
        }
        mListSources = newList;
    }

    @Override
    public int getCount() {
        return mListSources.size();
    }

    @Override
    public ISourceManager.ISource getItem(int position) {
        return mListSources.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the source's name resource, so two sources sharing a name resource would
        // report the same id.
        return mListSources.get(position).getResIdName();
    }


    /**
     * A fresh row is built on every call and convertView is never reused. Every icon is tinted
     * with the online color.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);

        final ISourceManager.ISource src = getItem(position);

        ImageView img = new ImageView(parent.getContext());

        int imageSize = UIProperties.dipToPix(60F, 50F);

        int color = parent.getContext().getResources().getColor(R.color
                .filepicker_source_online);

        Bitmap bitmap = IconFactory.createIconSimple(parent
                .getContext(), imageSize, color, src.getResIdIcon());
        img.setImageBitmap(bitmap);
        img.setAdjustViewBounds(true);
        row.addView(img);

        TextView txt = new TextView(parent.getContext());
        // setText receives the name resource id, so the text is resolved from resources.
        txt.setText(src.getResIdName());
        txt.setGravity(Gravity.CENTER_VERTICAL);
        txt.setPadding(UIProperties.dipToPix(10F), 0, 0, 0);
        // The text fills the rest of the row at full height, and its left padding separates it
        // from the icon.
        row.addView(txt, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return row;
    }

    @Override
    public void destroy() {
        SM.get().unregisterListener(mOnLoginStatusChangedListener);

    }
}
