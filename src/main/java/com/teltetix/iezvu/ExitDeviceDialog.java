/*
 * Shows a titleless, 70%-opaque dialog with three image buttons (ok, cancel, search) that forward
 * each tap to the ExitDeviceListener given by setListener. Back presses are swallowed, and the
 * window is sized from dimension resources once the dialog starts.
 */
package com.teltetix.iezvu;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

public class ExitDeviceDialog extends DialogFragment implements BackPressHandler {

	public interface ExitDeviceListener{
		void onCancel();
		void onOk();
		void onSearch();
	}
	
	private ExitDeviceListener listener;
	private ImageButton okButton;
	private ImageButton cancelButton;
	private ImageButton searchButton;
	
	public ExitDeviceDialog() {
	}
	
	@Override
	public boolean onBackPressed() {
		// Returns true for every back press and does nothing else.
		return true;
	}
	
	public void setListener(ExitDeviceListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The window feature has to be requested before the dialog gets its content, which is why
		// this runs before the layout is inflated.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		
		//set transparent, the actual value is from 0 to 1
		params.alpha = 0.7f;
		getDialog().getWindow().setAttributes(params);
		
		View view = inflater.inflate(R.layout.exit_device_dialog, container, false);

		okButton = (ImageButton) view.findViewById(R.id.ok);
		okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is read when the tap happens, not when the view is built. So
				// setListener may be called after onCreateView, but it must be called before the
				// first tap.
				listener.onOk();
			}
		});
		
		cancelButton = (ImageButton) view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onCancel();				
			}
		});
		
		searchButton = (ImageButton) view.findViewById(R.id.search);
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onSearch();
			}
		});
		return view;
	}
	@Override
	public void onStart() {
		super.onStart();
		int dialogWidth = getResources().getDimensionPixelSize(R.dimen.exit_dialog_width); 
		int dialogHeight = getResources().getDimensionPixelSize(R.dimen.exit_dialog_height);
		// Both sizes are pixel values resolved from dimension resources. They are applied in
		// onStart, once the dialog's window exists.
		getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
	}

}
