/*
 * Lists IP cameras found by network discovery and walks the user through connecting to one.
 * onViewCreated shows a loading dialog and starts discovery; each result batch replaces the
 * contents of foundDevices, which the adapter shares, and the list and empty view are then
 * refreshed on the main looper. Tapping a row starts a probe whose result ConnectCallback posts to
 * the main handler: a failure leads to a credentials dialog on the first try or a wrong-password
 * notice after credentials were entered, and success leads to a rename dialog whose OK hands the
 * alias and camera to the host activity and pops this fragment. The host activity must implement
 * ItemListener, which onAttach enforces.
 */
package app.ipcam;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import account.ProgressDialogs;

import app.events.ItemListener;

import model.CameraInfo;

import com.teltetix.mitenor.R;

import decoration.DividerDecoration;

import onvif.CameraProbeTask;
import onvif.OnvifDiscovery;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class IpCamSearchFragment extends Fragment {

    /**
     * The adapter is given this same list instance, so filling it in place and then calling
     * notifyDataSetChanged is how results reach the screen; assigning a new list here would leave
     * the adapter showing the old one.
     */
    private ArrayList<CameraInfo> foundDevices;
    private RecyclerView recyclerView;
    private SearchResultAdapter adapter;
    private ItemListener listener;
    /**
     * Main-looper handler that moves probe and discovery results onto the UI thread before they
     * touch views or show dialogs.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by the first showLoading and kept afterwards, so later calls reshow the same
     * dialog.
     */
    private AlertDialog loadingDialog;
    private View emptyView;

    public IpCamSearchFragment() {
        super();
        // Created here so the list exists before setupViews passes it to the adapter.
        foundDevices = new ArrayList<>();
    }

    /**
     * passwordEntered records whether the user has already typed credentials for this attempt;
     * ConnectCallback uses it to choose between asking for a password and reporting a wrong one.
     */
    private void connectDevice(CameraInfo info, boolean passwordEntered) {
        CameraProbeTask cameraProbeTask = new CameraProbeTask(info, getActivity(),
                new ConnectCallback(this, passwordEntered));
        // The probe's result comes to the main thread through ConnectCallback, so nothing waits
        // for it here.
        cameraProbeTask.start();
    }

    private void closeFragment() {
        // Dialog and probe callbacks can arrive after the fragment has been removed, when
        // getActivity would return null, so the back stack is only popped while attached.
        if (isAdded()) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Wires the cancel button, the gray divider and the adapter over foundDevices. It runs from
     * onCreateView, before onViewCreated starts discovery, so the adapter exists before any result
     * arrives.
     */
    private void setupViews(View view) {

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });


        recyclerView = view.findViewById(R.id.rv_ipcam_devices);
        emptyView = view.findViewById(R.id.tv_no_device_found);

        DividerDecoration itemDecoration = new DividerDecoration(recyclerView.getContext(), 1);
        itemDecoration.setColor(Color.GRAY);
        recyclerView.addItemDecoration(itemDecoration);

        adapter = new SearchResultAdapter(foundDevices);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shown after a successful probe.
     */
    final void showRenameDialog(final CameraInfo info) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ip_cam_editname, null);
        final EditText aliasNameEdit = contentView.findViewById(R.id.et_alias_name);
        new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setTitle(R.string.text_ip_cam_msg_title)
                .setView(contentView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Without a listener, OK only closes the dialog and the fragment stays
                        // open. With one, the alias text, which may be empty, and the camera go to
                        // the host, and then this screen is popped.
                        if (listener != null) {
                            listener.onItemUpdated(aliasNameEdit.getText().toString(), info);
                            closeFragment();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * The empty view is visible only when discovery reported zero devices; this is rerun after
     * every result batch.
     */
    private void updateEmptyView() {
        if (foundDevices.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The typed credentials are written into the given CameraInfo itself, so the retried probe and
     * a later rename see the same object with them set.
     */
    final void showPasswordDialog(final CameraInfo info) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ip_cam_signin, null);


        final TextView passwordTitle = contentView.findViewById(R.id.tv_unlock_ipcam);
        final TextView usernameEdit = contentView.findViewById(R.id.tv_username);
        final TextView passwordEdit = contentView.findViewById(R.id.tv_password);
        passwordTitle.setText(getText(R.string.text_unlock) + " " + info.getName());


        new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setView(contentView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        info.setUsername(usernameEdit.getText().toString());
                        info.setPassword(passwordEdit.getText().toString());
                        dialog.dismiss();
                        // passwordEntered is true here, so a further failure shows the
                        // wrong-password notice, whose OK reopens this dialog. The loop ends on
                        // success or when the user cancels.
                        connectDevice(info, true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Has only an OK button, which leads straight back to showPasswordDialog for the same camera.
     */
    final void showWrongPasswordDialog(final CameraInfo info) {
        new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setMessage(getString(R.string.text_incorrect_password) + " " + info.getName())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        showPasswordDialog(info);
                    }
                })
                .create()
                .show();
    }

    /**
     * Dismisses but keeps the instance, so showLoading can show it again.
     */
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialogs.createProgressDialog(getActivity(),
                    R.string.text_searching_ip_cam);
            loadingDialog.show();
        } else {
            loadingDialog.show();
        }
    }

    /**
     * Holds the fragment and the passwordEntered flag. onProbeResult does no UI work itself; it
     * posts a ConnectResultRunnable to the fragment's main-looper handler, so dialogs are built on
     * the UI thread. errMsg is not passed on.
     */
    static class ConnectCallback implements CameraProbeTask.CameraProbeCallback {
        final IpCamSearchFragment outer;
        final boolean passwordEntered;

        ConnectCallback(IpCamSearchFragment outer, boolean
                passwordEntered) {
            this.outer = outer;
            this.passwordEntered = passwordEntered;
        }

        @Override
        public void onProbeResult(boolean success, CameraInfo info, String errMsg) {
            outer.handler.post(new ConnectResultRunnable(this, success, info));
        }

        static class ConnectResultRunnable implements Runnable {
            final ConnectCallback callback;
            final boolean success;
            final CameraInfo info;

            ConnectResultRunnable(ConnectCallback callback,
                                  boolean success,
                                  CameraInfo info) {
                this.callback = callback;
                this.success = success;
                this.info = info;
            }

            @Override
            public void run() {
                // The decision: failure before any password was entered shows the credentials
                // dialog; failure after entering one shows the wrong-password notice; success
                // shows the rename dialog.
                if (!success) {
                    if (!callback.passwordEntered) {
                        callback.outer.showPasswordDialog(info);
                    } else {
                        callback.outer.showWrongPasswordDialog(info);
                    }
                } else {
                    callback.outer.showRenameDialog(info);
                }
            }
        }
    }

    /**
     * A raw RecyclerView.Adapter, so onBindViewHolder has to cast to SearchResultViewHolder.
     */
    private class SearchResultAdapter extends RecyclerView.Adapter {

        private ArrayList<CameraInfo> devices;

        public SearchResultAdapter(ArrayList<CameraInfo> devices) {
            this.devices = devices;
        }

        public class SearchResultViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameText;
            private final TextView ipText;

            public SearchResultViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_device_name);
                ipText = itemView.findViewById(R.id.tv_device_ip);
            }
        }

        public void bindDevice(SearchResultViewHolder holder,
                               final int index) {
            final CameraInfo info = devices.get(index);
            holder.nameText.setText(info.getName());
            holder.ipText.setText(info.getIp());

            // The listener captures the CameraInfo rather than the position, so a tap probes the
            // camera that was bound to this row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connectDevice(info, false);
                }
            });

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ipcam_item, parent, false);
            return new SearchResultViewHolder(contentView);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindDevice((SearchResultViewHolder) holder, position);
        }
    }

    @Override
    public void onAttach(@NonNull @NotNull Context context) {
        super.onAttach(context);

        // The host activity must implement ItemListener. Otherwise attaching fails with a
        // RuntimeException, and showRenameDialog never sees a listener from another source.
        if (context instanceof ItemListener) {
            listener = (ItemListener) context;
        } else {
            // context doesn't implement listener interface
            throw new RuntimeException(context.toString()
                    + " must implement IPCamListener");
        }


    }

    @Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ip_cam_search, container, false);

        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The loading dialog stays up until the first discovery batch arrives.
        showLoading();

        // The discovery address is read from the app's private preferences under
        // "onvif_search_address", and the literal default applies when no value is stored.
        OnvifDiscovery onvifDiscovery = new OnvifDiscovery(getActivity(), getActivity().getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).getString("onvif_search_address", "239.255.255.250"), new OnvifDiscovery.DiscoveryListener() {
            @Override
            public void onDevicesFound(ArrayList<CameraInfo> devices) {
                hideLoading();
                // Clearing before addAll means each batch replaces the previous one, so the list
                // shows only the latest discovery report.
                foundDevices.clear();
                foundDevices.addAll(devices);
                // The adapter notification and the empty-view update are posted to the main
                // looper, where view changes must run.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                    }
                });
            }
        });
        onvifDiscovery.start();
    }
}
