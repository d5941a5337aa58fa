/*
 * Shows the app's own icon and label on the layoutGuidePageTwo layout. onCreateView inflates the
 * layout, then showAppInfo looks up the running package in the PackageManager. It sets the icon as
 * the background of appIconView and the label as the text of appNameText.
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

public class AppInfoCompactFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutResources.layoutGuidePageTwo, container, false);
        showAppInfo(rootView);
        return rootView;
    }

    private void showAppInfo(View rootView){
        // Needs an attached activity for the PackageManager and package name; onCreateView runs
        // while the fragment is attached.
        PackageManager pm = getActivity().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(getActivity().getPackageName(), 0);
            Drawable  appicon = pm.getApplicationIcon(ai);
            rootView.findViewById(ViewResources.appIconView).setBackground(appicon);
            String appName = pm.getApplicationLabel(ai).toString();
            ((TextView)rootView.findViewById(ViewResources.appNameText)).setText(appName);
        } catch (final PackageManager.NameNotFoundException e) {
            // If the lookup fails, only the stack trace is printed; the views keep their layout
            // defaults and the page still shows.
            e.printStackTrace();
        }
    }
}
