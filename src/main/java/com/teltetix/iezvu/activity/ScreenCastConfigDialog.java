/*
 * A full-screen dialog fragment with switches for screen mirroring, microphone and Bluetooth
 * audio, which reports each toggle to a ScreenCastConfigListener. The audioMode argument picks
 * between the Bluetooth audio panel and the mirroring panel, and fullMode decides whether hint
 * texts and the mirror-stop rows stay visible. onCreate reads the arguments and registers on
 * EventBus, and in audio mode it also registers a Bluetooth state receiver; onCreateView inflates
 * and wires the views; onDestroy undoes the registrations and restores the orientation saved in
 * onResume. AudioStateEvent and CastStateEvent posts, and Bluetooth turning off, drive the
 * switches from outside, and ignoreAudioToggle marks audio changes that must not be saved as the
 * user's setting.
 */
package com.teltetix.iezvu.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import common.CrossBorderConsent;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.service.ScreenCastService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.mitenor.media.ApiManager;
import device.DeviceManager;
import event.AudioStateEvent;
import app.config.CastStateEvent;
import app.config.FeatureFlags;

public class ScreenCastConfigDialog extends DialogFragment {
    private boolean audioMode;
    private boolean fullMode;
    private ScreenCastConfigListener listener;
    private View screencastConfigLayout;
    private View btAudioLayout;
    private int savedOrientation;
    /**
     * Set on the first onResume only, so later resumes, which happen after the dialog has already
     * forced portrait, do not overwrite the saved orientation with portrait.
     */
    private boolean orientationSaved = false;
    private Switch mirror01Switch;
    private Switch micSwitch;
    private Switch mirror02Switch;
    private Switch audio02Switch;
    private TextView hint01Text;
    private TextView hint02Text;
    private TextView micText;
    private View ezMirrorLayout;
    private View ezMirrorLayout02;
    private ScreenCastService castService;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * A one-shot flag set just before a change made by code to audio02Switch. The switch listener
     * consumes it, which skips saving the setting but still notifies the listener.
     */
    private boolean ignoreAudioToggle = false;
    private ImageView guideImage;
    private boolean receiverRegistered = false;
    /**
     * Registered only in audio mode.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                // Only STATE_OFF is handled; turning Bluetooth off unchecks the audio switch while
                // keeping the saved preference.
                if (state == BluetoothAdapter.STATE_OFF) {
                    if (audioMode) {
                        ignoreAudioToggle = true;
                        audio02Switch.setChecked(false);
                    }
                }

            }
        }
    };

    /**
     * The no-argument form is what the framework uses when it makes the fragment again; the
     * arguments and the activity-as-listener path in onCreate then restore its state.
     */
    public ScreenCastConfigDialog() {
    }

    /**
     * The modes go in the arguments, so that the dialog that the system makes again has them; the
     * listener and castService are held only through this constructor, and the dialog made again
     * takes its activity as the listener.
     */
    public ScreenCastConfigDialog(boolean audioMode, boolean fullMode, ScreenCastConfigDialog.ScreenCastConfigListener listener, ScreenCastService castService) {
        Bundle args = new Bundle();
        args.putBoolean("audioMode", audioMode);
        args.putBoolean("fullMode", fullMode);
        setArguments(args);
        this.listener = listener;
        this.castService = castService;
    }

    public interface ScreenCastConfigListener {
        void setMirrorEnabled(boolean enabled);

        void setMicEnabled(boolean enabled);

        void setAudioEnabled(boolean enabled);

        void confirmEzMirrorStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments come either from the four-argument constructor or from the saved state of
        // a dialog that was made again.
        audioMode = getArguments().getBoolean("audioMode");
        fullMode = getArguments().getBoolean("fullMode");
        if (listener == null) {
            // The hosting activity must implement ScreenCastConfigListener, or this cast throws
            // ClassCastException.
            listener = (ScreenCastConfigListener) getActivity();
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog_FullScreen);
        // Paired with the unregister in onDestroy; between the two, the @Subscribe methods below
        // receive posts.
        EventBus.getDefault().register(this);

        if (audioMode) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(getActivity(), "Bluetooth is not available", Toast.LENGTH_SHORT).show();
                // On a device without Bluetooth the dialog is dismissed, and the return skips
                // receiver registration, so receiverRegistered stays false.
                dismiss();
                return;
            }
            registerBluetoothReceiver(getActivity());
        }
    }

    protected int getLayoutResId() {
        return R.layout.screencast_config_dialog;
    }

    private void bindViews(View view) {
        screencastConfigLayout = view.findViewById(R.id.layout_screencast_config);
        btAudioLayout = view.findViewById(R.id.layout_screencast_btaudio);
        mirror01Switch = (Switch) view.findViewById(R.id.sw_mirror_01);
        micSwitch = (Switch) view.findViewById(R.id.sw_mic);
        mirror02Switch = (Switch) view.findViewById(R.id.sw_mirror_02);
        audio02Switch = (Switch) view.findViewById(R.id.sw_audio_02);
        hint01Text = (TextView) view.findViewById(R.id.tv_screencast_hint_01);
        hint02Text = (TextView) view.findViewById(R.id.tv_screencast_hint_02);
        micText = (TextView) view.findViewById(R.id.tv_mic);
        guideImage = (ImageView) view.findViewById(R.id.iv_guide_01);
        // The guide images are hidden only when the flag is set and the dialog is not in full
        // mode.
        if (FeatureFlags.isGuideDisabled() && !fullMode) {
            ((View) view.findViewById(R.id.iv_guide_01)).setVisibility(View.GONE);
            ((View) view.findViewById(R.id.iv_guide_02)).setVisibility(View.GONE);
        }
        ezMirrorLayout = (View) view.findViewById(R.id.layout_ezmirror);
        ezMirrorLayout02 = (View) view.findViewById(R.id.layout_ezmirror_02);
        // Read once here and applied only on the audio panel.
        boolean saveAudioSetting = CrossBorderConsent.loadAudioSetting(getActivity());

        if (audioMode) {
            btAudioLayout.setVisibility(View.VISIBLE);

            // At this point the switch still holds its state from the layout, since no listener
            // has been attached yet.
            if (mirror02Switch.isChecked()) {
                listener.setMirrorEnabled(true);
            }
            audio02Switch.setChecked(saveAudioSetting);
            // For example, with session state 1 and connection state 0, a saved "on" is shown as
            // off, the saved value is kept, and updateAudioSwitchEnabled then disables the switch.
            if (DeviceManager.getInstance().getSessionState() != 1 || DeviceManager.getInstance().getConnectionState() != 1) {
                if (audio02Switch.isChecked()) {
                    //Turn the switch off without saving the setting.
                    ignoreAudioToggle = true;
                    audio02Switch.setChecked(false);
                }
            }
            updateAudioSwitchEnabled();
        } else {
            screencastConfigLayout.setVisibility(View.VISIBLE);
            // Mirroring is requested unless the stream is already in H264_STREAMING.
            if (DeviceManager.getInstance().getApiManager().currentState() != ApiManager.ConnectionState.H264_STREAMING) {
                listener.setMirrorEnabled(true);
            }
            //Show the microphone as on when it is already recording.
            if (DeviceManager.getInstance().isMicAvailable() && castService != null && castService.isMicRecording()) {
                micSwitch.setEnabled(true);
                micSwitch.setChecked(true);
            }

            // Without a microphone, the message, the headphone guide, the hint and the mirror-stop
            // row are shown and the mic row is hidden; with a microphone it is the other way
            // round.
            if (!DeviceManager.getInstance().isMicAvailable()) {
                view.findViewById(R.id.tv_msg_01).setVisibility(View.VISIBLE);
                guideImage.setImageResource(R.drawable.screencast_hint_with_headphone);
                micText.setVisibility(View.GONE);
                micSwitch.setVisibility(View.GONE);
                hint01Text.setVisibility(View.VISIBLE);
                ezMirrorLayout.setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.tv_msg_01).setVisibility(View.INVISIBLE);
                guideImage.setImageResource(R.drawable.screencast_hint_without_headphone);
                micText.setVisibility(View.VISIBLE);
                micSwitch.setVisibility(View.VISIBLE);
                hint01Text.setVisibility(View.GONE);
                ezMirrorLayout.setVisibility(View.GONE);
            }
        }
        // Applies after either panel's setup and overrides the visibility set there.
        if (!fullMode) {
            hint01Text.setVisibility(View.GONE);
            hint02Text.setVisibility(View.GONE);
            ezMirrorLayout.setVisibility(View.GONE);
            ezMirrorLayout02.setVisibility(View.GONE);
        }

        // The listeners are attached only after the initial states above, so those setChecked
        // calls do not reach them.
        mirror01Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.setMirrorEnabled(isChecked);
            }
        });

        micSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.setMicEnabled(isChecked);
            }
        });
        mirror02Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.setMirrorEnabled(isChecked);
            }
        });

        audio02Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A user toggle saves the new value; a toggle made by code with the flag set skips
                // the save and clears the flag. Either way the listener hears the new state.
                if (!ignoreAudioToggle) {
                    CrossBorderConsent.saveAudioSetting(getActivity(), isChecked);
                } else {
                    ignoreAudioToggle = false;
                }
                listener.setAudioEnabled(isChecked);
            }
        });

        // Both rows open the same confirmation.
        ezMirrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEzMirrorDialog();
            }
        });

        ezMirrorLayout02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEzMirrorDialog();
            }
        });
    }

    private void showEzMirrorDialog() {
        new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)
                .setTitle(" ")
                .setMessage(R.string.text_ezmirror_msg)
                .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Order: close the alert, tell the listener to stop, then dismiss this
                        // config dialog too.
                        dialog.dismiss();
                        listener.confirmEzMirrorStop();
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel closes only the alert, and the config dialog stays open.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void unregisterBluetoothReceiver(final Context context) {
        // The flag keeps unregisterReceiver from being called for a receiver that is not
        // registered, which would throw IllegalArgumentException.
        if (receiverRegistered) {
            context.unregisterReceiver(bluetoothStateReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * The audio switch is only usable when both bluetooth states are 1.
     */
    private void updateAudioSwitchEnabled() {
        if (DeviceManager.getInstance().getSessionState() == 1 && DeviceManager.getInstance().getConnectionState() == 1) {
            audio02Switch.setEnabled(true);
        } else {
            audio02Switch.setEnabled(false);
        }
    }

    private void registerBluetoothReceiver(final Context context) {
        // The flag prevents registering the same receiver twice.
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(bluetoothStateReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment places the returned view itself.
        View dialogView = inflater.inflate(getLayoutResId(), container, false);
        bindViews(dialogView);
        return dialogView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Restore the orientation saved in onResume.
        getActivity().setRequestedOrientation(savedOrientation);
        // Both registrations made in onCreate are undone here; the receiver guard makes the second
        // call harmless when nothing was registered.
        EventBus.getDefault().unregister(this);
        unregisterBluetoothReceiver(getActivity());
    }

    @Subscribe
    public void onEventMainThread(AudioStateEvent event) {
        if (audioMode) {
            mirror02Switch.setChecked(event.isEnabled());
        } else {
            mirror01Switch.setChecked(event.isEnabled());
            //If user didn't get audio permission, don't allow use to get on audio function.
            boolean autioPermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            // The mic switch is enabled only when the event is enabled and RECORD_AUDIO is
            // granted; a disabled event also unchecks it, which sends setMicEnabled(false).
            micSwitch.setEnabled(event.isEnabled() && autioPermission);
            if (!event.isEnabled()) {
                micSwitch.setChecked(false);
            }
        }
    }

    @Subscribe
    public void onEventMainThread(CastStateEvent event) {
        if (audioMode) {
            // Compared first because setChecked with an unchanged value fires no listener, which
            // would leave the flag set and make the next user toggle skip its save.
            if (audio02Switch.isChecked() != event.getValue()) {
                ignoreAudioToggle = true;
                audio02Switch.setChecked((event.getValue()));
            }
            // Re-evaluated on every cast state event, so the switch follows the device's session
            // and connection state.
            updateAudioSwitchEnabled();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!orientationSaved) {
            savedOrientation = getActivity().getRequestedOrientation();
            orientationSaved = true;
        }
        // The activity is forced to portrait while the dialog is showing, and onDestroy puts back
        // the saved value.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
