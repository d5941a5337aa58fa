/*
 * Template for guide screens that take the presenter through the constructor. onCreateView
 * inflates the layout that the subclass names in getLayoutId, then hands the new view to the
 * subclass's bindViews.
 */
package app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseGuideFragment extends Fragment {
    protected SetupWizard presenter;

    public BaseGuideFragment(SetupWizard presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // bindViews runs on the freshly inflated view before it is returned, so subclasses must
        // look views up on this argument; getView is still null at this point.
        bindViews(view);
        return view;
    }

    protected abstract int getLayoutId();

    protected abstract void bindViews(View view);
}
