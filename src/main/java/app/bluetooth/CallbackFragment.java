/*
 * Base fragment that gives subclasses a reusable progress dialog, null-safe relays to a host that
 * implements HostCallbacks, and an options menu emptied on every prepare. The host is captured in
 * onAttach only when the context is a HostCallbacks, so until then, or for any other context, the
 * notify methods do nothing.
 */
package app.bluetooth;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import host.HostCallbacks;

public class CallbackFragment extends Fragment {
    protected HostCallbacks listener;
    private ProgressDialog progress;

    /**
     * A wait that the user can't cancel, until dismissProgress.
     */
    protected void showProgress() {
        // Built on first use and kept, so later calls reshow the same dialog; the first call needs
        // an attached activity.
        if (progress == null) {
            progress = new ProgressDialog(getActivity());
            progress.setCancelable(false);
        }
        progress.show();
    }

    protected void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    protected void notifyScanStart() {
        if(listener != null) {
            listener.onScanResults();
        }
    }

    protected void notifyViewReady() {
        if(listener != null) {
            listener.onViewReady();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof HostCallbacks) {
            listener = (HostCallbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
    }
}
