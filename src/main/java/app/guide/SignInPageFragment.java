/*
 * One guide page with two buttons. Skip sends an analytics event and calls resetSetup. Sign in
 * sends its own event and starts AccountLoginActivity with request code 20001. Any result for that
 * code, successful or cancelled, calls onSetupFinished.
 */
package app.guide;

import android.content.Intent;
import android.view.View;

import androidx.annotation.LayoutRes;

import analytics.GaTracker;
import com.teltetix.mitenor.R;
import com.teltetix.iezvu.activity.AccountLoginActivity;

public class SignInPageFragment extends BaseGuideFragment {
	public SignInPageFragment(SetupWizard wizard) {
		super(wizard);
	}

	private void openLogin() {
		Intent intent = new Intent(getActivity(), AccountLoginActivity.class);
		// needskip is true while presenter reports setup as not complete.
		intent.putExtra("needskip", !presenter.isSetupComplete());
		startActivityForResult(intent, 20001);
	}

	@LayoutRes
	@Override
	protected int getLayoutId() {
		return R.layout.layout_setup_ezchannel_02;
	}

	@Override
	protected void bindViews(View rootView) {
		rootView.findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GaTracker.sendEvent("guide", "done", "skip");
				presenter.resetSetup();
			}
		});
		rootView.findViewById(R.id.iv_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GaTracker.sendEvent("guide", "done", "sign in");
				openLogin();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked, so backing out of login still finishes setup.
		if (requestCode == 20001) {
			presenter.onSetupFinished();
		}
	}
}
