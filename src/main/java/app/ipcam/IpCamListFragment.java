/*
 * Shows the user's saved IP cameras in a list that is persisted as JSON through
 * CrossBorderConsent. setupViews parses the stored JSON once into devices, the adapter renders and
 * edits that same list object, and onDestroy serializes it back. The host activity must implement
 * ItemListener: a row tap forwards the camera's CameraInfo through onItemAdded, and the search
 * button calls onDisconnect3. If the host is also a ListenerRegistry, the fragment registers
 * itself there, and onItemUpdated appends cameras to the list. Renames, swipes and confirmed
 * removals all change the list in place, so they are written out only at the next onDestroy.
 */
package app.ipcam;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import account.DragSwipeCallback;
import account.ItemCallback;
import account.ResultCallback;

import app.events.ItemListener;
import app.events.ListenerRegistry;

import model.CameraInfo;

import com.teltetix.mitenor.R;
import com.teltetix.iezvu.app.Application;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import decoration.DividerDecoration;

import model.SavedDevice;

import org.jetbrains.annotations.NotNull;

import common.CrossBorderConsent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as the ItemListener handed to the host's registry, which is how onItemUpdated reaches it.
 */
public class IpCamListFragment extends Fragment implements ItemListener {

    private RecyclerView recyclerView;
    /**
     * The host activity, cast in onAttach; it receives the row-click and search-button events.
     */
    private ItemListener listener;
    private DeviceAdapter adapter;
    /**
     * Replaced by the parsed list before the adapter is built and never reassigned afterwards, so
     * the fragment and the adapter always work on one shared list.
     */
    private ArrayList<SavedDevice> devices;
    private View emptyView;
    /**
     * Kept only so onDestroy can unregister the same registry it registered with.
     */
    private ListenerRegistry parentListener;

    public IpCamListFragment() {
        super();
        // Starts empty, so the adapter and updateEmptyView work when nothing has been saved yet.
        devices = new ArrayList<>();
    }

    private void setupViews(View view) {
        view.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDisconnect3();
                }
            }
        });

        recyclerView = view.findViewById(R.id.rv_added_ipcam_devices);

        DividerDecoration itemDecoration = new DividerDecoration(recyclerView.getContext(), 1);
        itemDecoration.setColor(Color.WHITE);
        recyclerView.addItemDecoration(itemDecoration);

        emptyView = view.findViewById(R.id.tv_no_device_add);
        // Parsing happens only while adapter is null, which means the first view creation. If the
        // view is rebuilt later, the in-memory list, with any unsaved edits, is kept instead of
        // being reloaded; an empty stored string skips parsing entirely.
        String json = CrossBorderConsent.loadDevicesJson(Application.getAppContext());
        if (adapter == null && !json.isEmpty()) {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<SavedDevice>>() {
            }.getType();

            try {
                // Gson returns null for the JSON text "null", and that case keeps the current list
                // rather than setting devices to null.
                ArrayList<SavedDevice> deviceList = gson.fromJson(json, listType);
                if (deviceList != null) {
                    devices = deviceList;
                }
            } catch (Exception e) {
                // Any parse failure wipes the stored JSON, so the same bad text is not parsed
                // again on the next start; devices keeps its earlier contents.
                CrossBorderConsent.saveDevicesJson(Application.getAppContext(), "");
            }
        }

        // Runs after devices may have been replaced, so the empty hint matches the list that is
        // about to be shown.
        updateEmptyView();

        // A fresh adapter is built on every view creation, but it always wraps the same devices
        // list.
        adapter = new DeviceAdapter(devices);
        recyclerView.setAdapter(adapter);
        // With long-press drag disabled, ItemTouchHelper never starts a drag from a long press;
        // the adapter's ItemCallback methods handle whatever moves and swipes the callback
        // reports.
        ItemTouchHelper.Callback callback = new DragSwipeCallback(adapter) {
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * The OK button writes the typed text, which may be empty, straight onto the SavedDevice held
     * in the list and redraws every row. The new name is persisted only when saveDevices runs.
     */
    private void showEditNameDialog(final SavedDevice device) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ip_cam_editname, null);
        final EditText aliasNameEdit = contentView.findViewById(R.id.et_alias_name);
        new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setTitle(R.string.text_ip_cam_msg_title)
                .setView(contentView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        device.setName(aliasNameEdit.getText().toString());
                        adapter.notifyDataSetChanged();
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

    private void updateEmptyView() {
        if (devices.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Serializes the whole list every time; the only caller is onDestroy.
     */
    private void saveDevices() {
        Gson gson = new Gson();
        String json = gson.toJson(devices);
        CrossBorderConsent.saveDevicesJson(Application.getAppContext(), json);
    }

    /**
     * Its devices field references the fragment's list, so removals here and in the fragment
     * change the same data.
     */
    private class DeviceAdapter extends RecyclerView.Adapter implements ItemCallback {

        private ArrayList<SavedDevice> devices;

        public DeviceAdapter(ArrayList<SavedDevice> devices) {
            this.devices = devices;
        }

        /**
         * The ResultCallback methods are no-ops.
         */
        public class DeviceViewHolder extends RecyclerView.ViewHolder implements ResultCallback {
            private final TextView nameText;
            private final ImageView editButton;
            private final ImageView removeButton;

            public DeviceViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_alias_name);
                editButton = itemView.findViewById(R.id.iv_edit);
                removeButton = itemView.findViewById(R.id.iv_remove);
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure() {

            }
        }

        /**
         * Removes the entry and animates only that row. For example, position 1 of 3 leaves 2
         * entries, and the former position 2 moves to 1. The empty hint is not updated here.
         */
        @Override
        public void onItemSelected(int position) {
            devices.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Swapping the backing entries keeps the data order in step with what is shown, so the
         * order is saved. Moving row 0 to row 1 swaps the first two devices, and the method always
         * accepts the move.
         */
        @Override
        public boolean canMove(int fromPosition, int toPosition) {
            //swap the data at these two positions
            Collections.swap(devices, fromPosition, toPosition);
            //notify the swap of positions
            notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        /**
         * The click listeners capture device and info at bind time; notifyDataSetChanged rebinds
         * rows, so renamed entries get fresh captures.
         */
        public void bindDevice(DeviceViewHolder holder,
                               final int index) {
            final SavedDevice device = devices.get(index);
            final CameraInfo info = device.getInfo();
            holder.nameText.setText(device.getName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemAdded(info);
                    }
                }
            });
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditNameDialog(device);
                }
            });

            // Removal asks for confirmation first; the edit and row-tap handlers act immediately.
            holder.removeButton.setOnClickListener(new View.OnClickListener() {

                private void showRemoveConfirm(final int selectedPosition) {
                    new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                            .setMessage(R.string.text_msg_remove)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // Removes from the fragment's list, which is the same object
                                    // as the adapter's, then notifies the row and refreshes the
                                    // empty hint.
                                    IpCamListFragment.this.devices.remove(selectedPosition);
                                    notifyItemRemoved(selectedPosition);
                                    updateEmptyView();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }

                @Override
                public void onClick(View view) {
                    // Reads the holder's position at click time instead of the bound index,
                    // because earlier removals shift positions without rebinding this row.
                    showRemoveConfirm(holder.getAdapterPosition());
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself; passing
            // parent still supplies the layout params.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ipcamdevice_item, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast always holds, because onCreateViewHolder only creates DeviceViewHolder.
            bindDevice((DeviceViewHolder) holder, position);
        }
    }

    @Override
    public void onAttach(@NonNull @NotNull Context context) {
        super.onAttach(context);

        // A host that lacks ItemListener fails fast here, before any view is created.
        if (context instanceof ItemListener) {
            this.listener = (ItemListener) context;
        } else {
            // context doesn't implement listener interface
            throw new RuntimeException(context.toString() + " must implement IPCamListener");
        }

        if (context instanceof ListenerRegistry) {
            parentListener = (ListenerRegistry) context;
            // This registration is undone in onDestroy.
            parentListener.register(this);
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ip_cam_main, container, false);

        setupViews(rootView);

        return rootView;
    }

    /**
     * Needs the view to exist, since adapter and emptyView are set in setupViews. The new camera
     * is appended at the end and stored only when onDestroy saves.
     */
    @Override
    public void onItemUpdated(String deviceName, CameraInfo info) {
        devices.add(new SavedDevice(deviceName, info));
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    @Override
    public void onItemAdded(CameraInfo info) {

    }

    @Override
    public void onDisconnect3() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves before unregistering, so every edit made while the fragment was alive is written.
        saveDevices();
        if (parentListener != null) {
            parentListener.unregister(this);
        }
    }
}
