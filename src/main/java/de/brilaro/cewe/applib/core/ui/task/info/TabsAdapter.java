/*
 * Pager adapter for five fixed info tabs whose titles come from mTabs and whose pages are created
 * lazily in instantiateItem and kept in mPages until destroyItem releases them. The position ties
 * each title to a page class: 0 ViewCustomerService, 1 ViewContact, 2 ViewTerms, 3
 * ViewPrivacyPolicy, 4 ViewAbout.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import de.brilaro.cewe.applib.core.R;

public class TabsAdapter extends PagerAdapter {
    protected Context mContext;
    private AbsInfoView[] mPages;
    public static final int[] mTabs = {R.string.hl_title, R.string.tabs_impressum, R.string.tabs_agb, R.string.tabs_privacy_policy, R.string.tabs_about_software};


    public TabsAdapter(Context ctx) {
        // Sized to match the five entries of mTabs; the two must change together.
        mPages = new AbsInfoView[5];

        mContext = ctx;
    }

    @Override
    public AbsInfoView instantiateItem(ViewGroup container, int position) {
        // A cached page is detached first, so adding it again does not fail because it already has
        // a parent.
        if (mPages[position] != null && container != null) {
            container.removeView(mPages[position]);
        }
        AbsInfoView v;
        switch (position) {
            case 0: {
                v = mPages[position] != null ? mPages[position] : new ViewCustomerService(mContext);
                // With a null container the page is only created or fetched from the cache, not
                // attached.
                if (container != null) {
                    container.addView(v);
                }
                mPages[0] = v;
                return v;
            }
            case 1: {
                v = mPages[position] != null ? mPages[position] : new ViewContact(mContext);
                if (container != null) {
                    container.addView(v);
                }
                mPages[1] = v;
                return v;
            }
            case 2: {
                v = mPages[position] != null ? mPages[position] : new ViewTerms(mContext);
                if (container != null) {
                    container.addView(v);
                }
                mPages[2] = v;
                return v;
            }
            case 3: {
                v = mPages[position] != null ? mPages[position] : new ViewPrivacyPolicy(mContext);
                if (container != null) {
                    container.addView(v);
                }
                mPages[3] = v;
                return v;
            }
            case 4: {
                v = mPages[position] != null ? mPages[position] : new ViewAbout(mContext);
                if (container != null) {
                    container.addView(v);
                }
                mPages[4] = v;
                return v;
            }
            default:
                // Positions outside 0 to 4 are rejected.
                throw new RuntimeException("There are some problem with your tabs!");
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (container != null) {
            container.removeView((View) object);
        }
        // The page is destroyed and forgotten only when a container is given, so a later
        // instantiateItem builds a fresh one.
        if (mPages[position] != null && container != null) {
            mPages[position].onDestroy();
            mPages[position] = null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(mTabs[position]);
    }

    @Override
    public int getCount() {
        return mTabs.length;
    }

    @Override
    public boolean isViewFromObject(View pView, Object pObject) {
        // instantiateItem returns the page view itself, so an identity check is the match.
        return pView == pObject;
    }
}
