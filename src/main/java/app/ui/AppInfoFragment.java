/*
 * Shows the app's icon and label on the layoutGuidePageOne layout. It uses the same lookup as
 * AppInfoCompactFragment, which inflates layoutGuidePageTwo instead.
 */
package app.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.screencastguide.LayoutResources;
import app.screencastguide.ViewResources;

public class AppInfoFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(LayoutResources.layoutGuidePageOne, container, false);
		showAppInfo(rootView);
        return rootView;
	}

	private void showAppInfo(View rootView){
		PackageManager pm = getActivity().getPackageManager();
		ApplicationInfo ai;
		try {
			// Looks up the running package. The icon becomes the background of appIconView, not
			// its image content, so it is drawn stretched to the view's bounds.
			ai = pm.getApplicationInfo(getActivity().getPackageName(), 0);
			Drawable  appicon = pm.getApplicationIcon(ai);
			rootView.findViewById(ViewResources.appIconView).setBackground(appicon);
			String appName = pm.getApplicationLabel(ai).toString();
			((TextView)rootView.findViewById(ViewResources.appNameText)).setText(appName);
		} catch (final PackageManager.NameNotFoundException e) {
			// Only the stack trace is printed, and the inflated view is returned without icon or
			// name.
			e.printStackTrace();
		}
	}
}
