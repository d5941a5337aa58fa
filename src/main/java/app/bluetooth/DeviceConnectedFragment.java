/*
 * Shows the confirmation screen for a Bluetooth device that has just connected. onCreateView reads
 * the device from the fragment arguments, then bindViews puts the device's name into the message
 * text. The done button ends the hosting activity with RESULT_OK. updateTitle puts the same name
 * in the action bar. Only onCreateView sets device, so bindViews and updateTitle depend on it
 * having run first.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.teltetix.mitenor.R;

import setup.TitleUpdater;

public class DeviceConnectedFragment extends CallbackFragment implements TitleUpdater{
    private TextView messageView;
    private BluetoothDevice device;

    /**
     * The system re-creates fragments through this no-argument constructor, and the device then
     * comes back from the saved arguments.
     */
    public DeviceConnectedFragment() {
    }

    /**
     * The device goes in the arguments, so that the fragment that the system makes again has it.
     */
    public DeviceConnectedFragment(BluetoothDevice device) {
        Bundle args = new Bundle();
        args.putParcelable("device", device);
        setArguments(args);
    }

    private void bindViews(View view) {
        View doneButton = view.findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish() so that the activity that started this flow
                // receives RESULT_OK.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        messageView = (TextView)view.findViewById(R.id.tv_connected_msg);
        messageView.setText(getString(R.string.text_bt_device_connected, device.getName()));
    }

    @Override
    public void updateTitle() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(device.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The value is stored under the same "device" key that the one-argument constructor
        // writes.
        device = getArguments().getParcelable("device");
        View rootView = inflater.inflate(R.layout.fragment_bluetooth_connected, container, false);
        bindViews(rootView);
        return rootView;
    }
}
