/*
 * Shows a six-button directional pad and forwards each press to the projector object passed in the
 * fragment arguments. onCreateView reads that projector from "projector_info" and wires one click
 * listener per button. Each listener vibrates briefly and then calls sendRemoteKey with a key
 * name. sendRemoteKey turns the name into an integer code and hands it to the projector.
 * onDestroyView drops the vibrator and button references once the view hierarchy is gone.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.teltetix.mitenor.R;
import com.teltetix.falcon.Falcon;

public class RemoteControlFragment extends Fragment {
	private Falcon.ProjectorInfo projectorInfo;
	private Vibrator vibrator;
    private ImageButton upButton;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageButton downButton;

    private ImageButton enterButton;

    private ImageButton escButton;
	/**
	 * Matches the name case-insensitively, so "up" and "UP" both send 10. A name outside the six
	 * listed sends nothing. Callers in this class only pass the six upper-case names.
	 */
	private void sendRemoteKey(String key){
		if(key.equalsIgnoreCase("UP"))
		{
			projectorInfo.sendKey(10);
		}
		else
		if(key.equalsIgnoreCase("DOWN"))
		{
			projectorInfo.sendKey(11);
		}
		else
		if(key.equalsIgnoreCase("LEFT"))
		{
			projectorInfo.sendKey(12);
		}
		else
		if(key.equalsIgnoreCase("RIGHT"))
		{
			projectorInfo.sendKey(13);
		}
		else
		if(key.equalsIgnoreCase("ENTER"))
		{
			projectorInfo.sendKey(14);
		}
		else
		if(key.equalsIgnoreCase("ESC"))
		{
			projectorInfo.sendKey(15);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Requires a projector under "projector_info" in the arguments, because every later key
		// press calls it directly.
		projectorInfo = getArguments().getParcelable("projector_info");
		View view = inflater.inflate(R.layout.remote_control, container, false);
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        upButton = view.findViewById(R.id.btnUp);
        leftButton = view.findViewById(R.id.btnLeft);
        rightButton = view.findViewById(R.id.btnRight);
        downButton = view.findViewById(R.id.btnDown);
        enterButton = view.findViewById(R.id.btnEnter);
        escButton = view.findViewById(R.id.btnEsc);
        View.OnClickListener upListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press vibrates for 40 milliseconds as tactile feedback before the key is
				// sent.
				vibrator.vibrate(40);
				sendRemoteKey("UP");
			}
		};
        View.OnClickListener leftListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrator.vibrate(40);
				sendRemoteKey("LEFT");
			}
		};
        View.OnClickListener rightListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrator.vibrate(40);
				sendRemoteKey("RIGHT");
			}
		};
        View.OnClickListener downListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrator.vibrate(40);
				sendRemoteKey("DOWN");
			}
		};
        View.OnClickListener enterListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrator.vibrate(40);
				sendRemoteKey("ENTER");
			}
		};
        View.OnClickListener escListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrator.vibrate(40);
				sendRemoteKey("ESC");
			}
		};
        upButton.setOnClickListener(upListener);
        leftButton.setOnClickListener(leftListener);
        rightButton.setOnClickListener(rightListener);
        downButton.setOnClickListener(downListener);
        enterButton.setOnClickListener(enterListener);
        escButton.setOnClickListener(escListener);
        return view;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These are cleared so the fragment keeps no views or service once its view is destroyed.
        // The next onCreateView looks them up again and reattaches the listeners.
        vibrator = null;
        upButton = null;
        leftButton = null;
        rightButton = null;
        downButton = null;
        enterButton = null;
        escButton = null;
    }
}
