/*
 * Screen for connecting directly to a device. The back icon and system back both step the
 * presenter back a phase. The connected button asks the presenter to connect from the stored
 * address, and the layout holding that button is made visible five seconds after the views are
 * bound. As a ScanCallback it reacts only to failure, with a short toast; success and retry do
 * nothing.
 */
package app.guide;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

import analytics.GaTracker;

public class DirectConnectFragment extends Fragment implements BackPressHandler, SetupWizard.ScanCallback {
    private SetupWizard presenter;

    private int getLayoutId() {
        return R.layout.layout_guide_direct_connect;
    }

    private void bindViews(final View view) {
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent first, then the same path as the system back key is
                // taken.
                GaTracker.sendEvent("guide", "user failed", "direct link_back");
                onBackPressed();
            }
        });

        view.findViewById(R.id.iv_connected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user click connected button.
                presenter.connectFromStoredAddress();
            }
        });

        // reveal the "connected" option after a delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The posted runnable is never removed, so it can fire after the fragment has
                // left; isAdded skips the change then. Each onCreateView posts a new runnable.
                if (isAdded()) view.findViewById(R.id.layout_connected).setVisibility(View.VISIBLE);
            }
        }, 5 * 1000);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true so the host does not also handle the back press.
        presenter.goBackPhase();
        return true;
    }

    @Override
    public void onConnectSuccess() {
    }

    @Override
    public void onConnectFailed() {
        // The callback may arrive off the main thread, so the toast is posted to the UI thread;
        // nothing is shown once the fragment is detached.
        final Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.text_connection_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRetry() {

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
