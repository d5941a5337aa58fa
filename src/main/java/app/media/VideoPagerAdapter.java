/*
 * Pages between two video fragments created once in the constructor: a MediaStoreVideoFragment at
 * position 0 and an AllVideoFragment at 1. As the pager's page-change listener, the adapter
 * records the selected page, which isCurrentFragmentActive then uses to hand a back press to that
 * page.
 */
package app.media;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.iezvu.video.AllVideoFragment;
import com.teltetix.iezvu.video.MediaStoreVideoFragment;

import androidx.legacy.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class VideoPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
	private ArrayList fragments = new ArrayList();
	private int currentPosition = 0;
	private Context context = null;

	public VideoPagerAdapter(FragmentManager fm, Context context){
		super(fm);
		fragments.add(MediaStoreVideoFragment.newInstance());
		fragments.add(AllVideoFragment.newInstance());
		this.context = context;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Position 0 gets the first tab title and any other position gets the second; with no
		// context the title is empty.
		if(context!=null) {
			if (position == 0) return context.getString(R.string.video_select_tab_1);
			else return context.getString(R.string.video_select_tab_2);
		}
		else{
			return "";
		}
	}

	@Override
	public Fragment getItem(int position) {
		// Every call for a position returns the same fragment instance built in the constructor.
		return (Fragment) fragments.get(position);
	}

	@Override
	public void onPageSelected(int position) {
		// Until this is called, currentPosition stays 0, so isCurrentFragmentActive asks the first
		// page.
		currentPosition = position;
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	/**
	 * False when the current page is not a BackPressHandler; otherwise the result is that
	 * handler's onBackPressed().
	 */
	public boolean isCurrentFragmentActive() {
		boolean result = false;
		Fragment f = (Fragment) fragments.get(currentPosition);
		if (f instanceof BackPressHandler) {
			BackPressHandler handler = (BackPressHandler) f;
			result = handler.onBackPressed();
		}
		return result;
	}

}
