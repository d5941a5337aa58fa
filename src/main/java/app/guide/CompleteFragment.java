/*
 * Two-page completion screen. Tapping the next button or the second page moves forward, and back
 * moves backward. Both toggle methods decide from whether firstPage is visible, and when there is
 * no page left in that direction they call presenter.resetSetup instead. onBackPressed always
 * returns true, so this fragment consumes every back press.
 */
package app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

public class CompleteFragment extends Fragment implements BackPressHandler {
    private SetupWizard presenter;

    /**
     * The visibility of firstPage is the only page state; secondPage is kept as its opposite by
     * both toggle methods.
     */
    private View firstPage;
    private View secondPage;

    private int getLayoutId() {
        return R.layout.layout_guide_complete;
    }

    private void bindViews(View view) {
        firstPage = view.findViewById(R.id.layout_guide_complete_01);
        secondPage = view.findViewById(R.id.layout_guide_complete_02);
        secondPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleToSecondPage();
            }
        });

        view.findViewById(R.id.iv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleToSecondPage();
            }
        });
    }

    /**
     * Example: with firstPage visible, the first call hides it and shows secondPage; a second call
     * finds it hidden and calls resetSetup.
     */
    private void toggleToSecondPage() {
        if (firstPage.getVisibility() == View.VISIBLE) {
            firstPage.setVisibility(View.INVISIBLE);
            secondPage.setVisibility(View.VISIBLE);
        } else {
            presenter.resetSetup();
        }
    }

    /**
     * Mirror of toggleToSecondPage: back on the second page returns to the first page, and back on
     * the first page calls resetSetup.
     */
    private void toggleToFirstPage() {
        if (firstPage.getVisibility() != View.VISIBLE) {
            firstPage.setVisibility(View.VISIBLE);
            secondPage.setVisibility(View.INVISIBLE);
        } else {
            presenter.resetSetup();
        }
    }

    @Override
    public boolean onBackPressed() {
        toggleToFirstPage();
        // Returns true even when resetSetup ran, so the host never handles back itself while this
        // screen is showing.
        return true;
    }

    public void setPresenter(SetupWizard presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        bindViews(view);
        return view;
    }
}
