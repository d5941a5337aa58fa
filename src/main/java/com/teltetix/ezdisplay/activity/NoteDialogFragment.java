/*
 * Dialog that collects a meeting title and location, shows the time it was opened, and hands these
 * to a listener in a caller-supplied Bundle on submit. The caller registers both the listener and
 * the bundle with setListener before the user taps; both buttons dismiss the dialog whether or not
 * a listener is set.
 */
package com.teltetix.ezdisplay.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.util2.DateUtils;
import com.teltetix.mitenor.R;

import java.util.Date;

public class NoteDialogFragment extends DialogFragment {
    /**
     * Owned by the caller; submit writes the keys meeting title, meeting datetime and meeting
     * location into it rather than into a new bundle.
     */
    private Bundle result;
    private Listener listener;

    public static NoteDialogFragment newInstance() {
        // Arguments are empty; the dialog reads nothing from them.
        NoteDialogFragment frag = new NoteDialogFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    private TextView submitButton, cancelButton;
    private EditText titleEdit, locationEdit;
    private TextView datetimeView;

    public NoteDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated through the activity's inflater with no parent, so container is ignored and the
        // root's layout params from the XML are not applied.
        View view = getActivity().getLayoutInflater().inflate(R.layout.eznote_dialog, null, false);
        // Captured once, so the time shown and the time submitted are the same Date even if the
        // user waits before tapping.
        final Date now = new Date();

        submitButton = (TextView) view.findViewById(R.id.textview_edit);
        cancelButton = (TextView) view.findViewById(R.id.textview_cancel);
        titleEdit = (EditText) view.findViewById(R.id.meeting_title);
        datetimeView = (TextView) view.findViewById(R.id.meeting_datetime);
        datetimeView.setText(DateUtils.formatLocalDateTime(now));
        locationEdit = (EditText) view.findViewById(R.id.meeting_location);

        submitButton.setOnClickListener(new View.OnClickListener(){

                                            @Override
                                            public void onClick(View v) {
                                                // Inputs are read only when a listener exists;
                                                // result must then be non-null, as it comes from the
                                                // same setListener call.
                                                if(listener != null) {
                                                    result.putString("meeting title", titleEdit.getText().toString());
                                                    result.putSerializable("meeting datetime", now);
                                                    result.putString("meeting location", locationEdit .getText().toString());
                                                    listener.onSubmit(result);
                                                }
                                                dismiss();
                                            }
                                            }
        );

        cancelButton.setOnClickListener(new View.OnClickListener(){

                                            @Override
                                            public void onClick(View v) {
                                                if(listener != null) {
                                                    listener.onCancel();
                                                }
                                                dismiss();
                                            }
                                        }
        );

        return view;
    }

    public void setListener(Listener listener, Bundle result) {
        this.listener = listener;
        this.result = result;
    }

    public interface Listener {
        void onSubmit(Bundle result);
        void onCancel();
    }
}
