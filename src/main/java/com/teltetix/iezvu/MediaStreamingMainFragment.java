/*
 * Lets the user pick a video or audio file on the device and stream it to the projector given in
 * the projector_info argument. onCreate reads that argument and, when a sub_function of music or
 * video is supplied, opens the matching picker at once; the layout's video and audio buttons also
 * get click listeners. The pick comes back through onActivityResult, is turned into a file path
 * and passed to a MediaStreamingFragment that is pushed onto the back stack. startingImageResId is
 * shared state: it is set by whichever picker was opened and read by both startStreaming and
 * onStart.
 */
package com.teltetix.iezvu;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.MediaStreamingFragment;
import com.teltetix.ezdisplay.activity.NonCancelableDialogFragment;
import com.teltetix.ezdisplay.activity.StandbyImageHelper;
import com.teltetix.falcon.Falcon;

import app.util.AppExitHelper;

public class MediaStreamingMainFragment extends Fragment {
    /**
     * Request codes; startVideoStreaming and startMusicStreaming pass the same numbers as
     * literals, so those literals must stay equal to these constants for onActivityResult to match
     * them.
     */
    private static final int REQUEST_CODE_PICK_MEDIA = 430;
    private static final int REQUEST_CODE_PICK_MUSIC = 431;
    private Falcon.ProjectorInfo projectorInfo;
    private int startingImageResId = R.raw.start_streaming_media;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.projectorInfo = (Falcon.ProjectorInfo) args.getParcelable("projector_info");
        if (args.containsKey("sub_function")) {
            String sub_function = args.getString("sub_function");
            if (sub_function.equals("music")) {
                this.startingImageResId = R.raw.start_streaming_music;
                // Only on first creation: after the fragment is recreated the state bundle is
                // non-null and the picker is not opened a second time.
                if (savedInstanceState == null) {
                    startMusicStreaming();
                }
                return;
            } else if (sub_function.equals("video")) {
                this.startingImageResId = R.raw.start_streaming_media;
                if (savedInstanceState == null) {
                    startVideoStreaming();
                }
                return;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.media_streaming_main, container, false);
        v.findViewById(R.id.video_button).setOnClickListener(new VideoButtonClickListener(this));
        // INVISIBLE rather than GONE keeps the button's space in the layout, and the click
        // listener below is still attached.
        if (!this.projectorInfo.supportsAudio()) {
            v.findViewById(R.id.audio_button).setVisibility(View.INVISIBLE);
        }
        v.findViewById(R.id.audio_button).setOnClickListener(new AudioButtonClickListener(this));
        return v;
    }

    private void startStreaming(String url) {
        MediaStreamingFragment fragment = new MediaStreamingFragment();
        Bundle args = new Bundle();
        // The new fragment gets the server version, address and port from projectorInfo, plus the
        // image chosen by the last picker, with the open-file menu item turned off.
        args.putString("com.teltetix.remote.MediaStreamingFragment.server_version", getServerVersion());
        args.putString("com.teltetix.remote.MediaStreamingFragment.server_address", getServerAddress());
        args.putInt("com.teltetix.remote.MediaStreamingFragment.server_port_number", getServerPort());
        args.putBoolean("show_open_file_menu_item", false);
        args.putInt("starting_image_res_id", getStartingImageResId());
        fragment.setArguments(args);
        fragment.setMediaUrl(url);
        // The fragment is added over root_view, not swapped in, and goes on the back stack so Back
        // removes the streaming view and shows this fragment again.
        FragmentTransaction tx = getFragmentManager().beginTransaction();
        tx.add(R.id.root_view, fragment);
        tx.addToBackStack(null);
        tx.commit();
    }

    private String getServerAddress() {
        return this.projectorInfo.getAddress().getHostAddress();
    }

    private String getServerVersion() {
        return this.projectorInfo.getVersion();
    }

    private int getServerPort() {
        return this.projectorInfo.getPort();
    }

    private void handlePickedFile(Intent data) {
        // Converts the picked content URI into a path; a cancelled pick never reaches here because
        // onActivityResult checks the result code first.
        startStreaming(AppExitHelper.getPathFromUri(getActivity(), data.getData()));
    }

    private void openMediaPicker(String media_type, int requestCode) {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType(media_type);
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            // When no app can handle GET_CONTENT, the exception's message is shown in a dialog
            // instead of letting the exception escape.
            NonCancelableDialogFragment.newInstance(null, ex.getLocalizedMessage(), 17301543).show(getFragmentManager(), "NonCancelableDialogFragment");
        }
    }

    final void startVideoStreaming() {
        // The image is set before the picker opens so that startStreaming, run later from
        // onActivityResult, uses the image for this kind of media.
        this.startingImageResId = R.raw.start_streaming_media;
        openMediaPicker("video/*", 430);
    }

    final void startMusicStreaming() {
        this.startingImageResId = R.raw.start_streaming_music;
        openMediaPicker("audio/*", 431);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case REQUEST_CODE_PICK_MEDIA /*430*/:
                // -1 is Activity.RESULT_OK; any other result, such as a cancel, is ignored. Both
                // request codes are handled the same way because the image was already chosen when
                // the picker opened.
                if (resultCode == -1) {
                    handlePickedFile(resultData);
                }
                break;
            case REQUEST_CODE_PICK_MUSIC /*431*/:
                if (resultCode == -1) {
                    handlePickedFile(resultData);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the standby image follows the current startingImageResId, for
        // example the music image once a music pick has been made.
        StandbyImageHelper.showStandbyImage(getResources(), getStartingImageResId(), getServerVersion(), getServerAddress(), getServerPort());
    }

    private int getStartingImageResId() {
        return this.startingImageResId;
    }
}
