/*
 * Inflates the layoutGuidePageThree layout and returns it with no data bound. AppInfoFragment and
 * AppInfoCompactFragment, by contrast, fill in the app icon and name.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.screencastguide.LayoutResources;

public class PlaceholderFragment extends Fragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(LayoutResources.layoutGuidePageThree, container, false);
    return rootView;
  }
}
