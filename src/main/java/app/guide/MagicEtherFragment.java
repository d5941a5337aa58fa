/*
 * Screen for the magic device. The confirm button asks the presenter to retry the connection, and
 * the back icon and system back both step back a phase. As a ScanCallback it shows the same
 * router-status dialog for both success and failure; onRetry does nothing.
 */
package app.guide;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

public class MagicEtherFragment extends Fragment implements BackPressHandler, SetupWizard.ScanCallback {
    private SetupWizard presenter;

    private int getLayoutId() {
        return R.layout.layout_magic_ether;
    }

    private void bindViews(View view) {
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        view.findViewById(R.id.iv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back through onConnectSuccess or onConnectFailed, and both show
                // the dialog.
                presenter.retryConnection();
            }
        });
    }

    private void showRouterStatusDialog() {
        // The dialog has only a message and no buttons, so the user closes it with back or by
        // tapping outside, which AlertDialog allows by default.
        new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setMessage(R.string.text_guide_magic_check_router_status)
                .show();
    }

    @Override
    public boolean onBackPressed() {
        presenter.goBackPhase();
        return true;
    }

    @Override
    public void onRetry() {

    }

    @Override
    public void onConnectSuccess() {
        // Success and failure show the same dialog, so the result does not change what the user
        // sees on this screen.
        showRouterStatusDialog();
    }

    @Override
    public void onConnectFailed() {
        showRouterStatusDialog();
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
