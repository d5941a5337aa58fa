/*
 * Runs the first setup page: a one-page ViewPager whose only page is a SignInPageFragment that
 * shares this fragment's SetupWizard listener. On creation, if SessionStore returns user info for
 * the activity, it opens AccountLoginActivity straight away. When that activity returns, the
 * wizard is told setup is finished. Because onCreate and the pager's page both read the listener,
 * setListener must be called before the fragment is created.
 */
package app.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import account.SessionStore;
import com.teltetix.mitenor.R;
import com.teltetix.iezvu.activity.AccountLoginActivity;

public class EzChannelSetupFragment extends Fragment {
	private SetupWizard listener;
	private ViewPager pager;

	@LayoutRes
	private int getLayoutId() {
		return R.layout.layout_setup_ezchannel;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		initPager(view);
		return view;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null user record is the trigger for opening login here, so at that point listener
		// must already be set, as openLogin dereferences it.
		if (SessionStore.getUserInfo(getActivity()) != null) {
			openLogin();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code is compared, so a cancelled login finishes setup just like a
		// successful one.
		if (requestCode == 20001) {
			listener.onSetupFinished();
		}
	}

	private void initPager(View view) {
		pager = (ViewPager) view.findViewById(R.id.guide_view_pager);
		// The child fragment manager ties the sign-in page's lifecycle to this fragment rather
		// than to the activity.
		pager.setAdapter(new GuidePagerAdapter(getChildFragmentManager()));
	}

	public void setListener(SetupWizard listener) {
		this.listener = listener;
	}

	private void openLogin() {
		Intent intent = new Intent(getActivity(), AccountLoginActivity.class);
		// needskip is true while the wizard reports setup as not complete.
		intent.putExtra("needskip", !listener.isSetupComplete());
		startActivityForResult(intent, 20001);
	}

	private class GuidePagerAdapter extends FragmentPagerAdapter {
		public GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// position is ignored; with getCount at 1 the pager only ever asks for position 0.
			return new SignInPageFragment(listener);
		}

		@Override
		public int getCount() {
			return 1;
		}
	}
}
