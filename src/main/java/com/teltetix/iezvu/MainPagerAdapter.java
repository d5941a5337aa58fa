/*
 * A PagerAdapter that shows the activity's framework fragments as pages. On first show a fragment
 * is added with a tag; after that it is attached or detached. All changes from one pager update go
 * into a single transaction. finishUpdate commits it at once, so the views exist before the pager
 * matches them to pages.
 */
package com.teltetix.iezvu;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * The older remote's pages (framework fragments) in its pager: each added once, detached while the
 * pager drops it.
 */
class MainPagerAdapter extends PagerAdapter {
    final IEzVuMainActivity activity;
    final FragmentManager fragmentManager;
    /**
     * The transaction gathering this update's changes; it is null between updates.
     */
    private FragmentTransaction transaction;

    MainPagerAdapter(IEzVuMainActivity activity, FragmentManager fragmentManager) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getCount() {
        return activity.pages.size();
    }

    /**
     * Begins a transaction on the first change of an update; later changes in the same update join
     * it.
     */
    private FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = activity.pages.get(position);
        // A fragment added or detached earlier is attached again, which rebuilds its view.
        // Otherwise it is added to the container under the tag "page" plus its position, for
        // example "page2".
        if (page.isAdded() || page.isDetached()) {
            transaction().attach(page);
        } else {
            transaction().add(container.getId(), page, "page" + position);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Detaching removes the fragment's view but keeps the fragment in the manager, so it can
        // be attached again later.
        transaction().detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // commitNowAllowingStateLoss runs the transaction synchronously, so the views exist
            // before isViewFromObject is asked. It does not throw if the activity's state has
            // already been saved.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches only once its fragment has built its view, since getView is null before
        // that.
        return ((Fragment) object).getView() == view;
    }
}
