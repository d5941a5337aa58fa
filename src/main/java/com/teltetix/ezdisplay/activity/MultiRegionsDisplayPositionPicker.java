/*
 * Fragment that shows a 2- or 4-region grid chosen by its "layout" argument and reports the
 * 1-based position the user touches. Touching a region clears the pressed highlight on all region
 * buttons, marks the touched one, and notifies the listener. The Finish button pops the whole back
 * stack.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.teltetix.mitenor.R;

public class MultiRegionsDisplayPositionPicker extends Fragment {
    public interface PositionSelectedListener {
        public void onPositionSelected(MultiRegionsDisplayPositionPicker fragment, int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = getLayout();
        View view = null;
        // Any other value leaves view null, so the fragment has no UI and nothing is wired.
        switch (layout) {
            case 2:
                view = inflater.inflate(R.layout.multi_regions_position_picker_2, container, false);
                break;
            case 4:
                view = inflater.inflate(R.layout.multi_regions_position_picker_4, container, false);
                break;
        }

        if (view != null) {
            View button;
            // Each of the four IDs is looked up; a button absent from the inflated layout is
            // skipped.
            button = view.findViewById(R.id.one);
            if (button != null) {
                button.setOnTouchListener(new PositionTouchListener(1));
            }
            button = view.findViewById(R.id.two);
            if (button != null) {
                button.setOnTouchListener(new PositionTouchListener(2));
            }
            button = view.findViewById(R.id.three);
            if (button != null) {
                button.setOnTouchListener(new PositionTouchListener(3));
            }
            button = view.findViewById(R.id.four);
            if (button != null) {
                button.setOnTouchListener(new PositionTouchListener(4));
            }
            // Unlike the region buttons, Finish is used without a null check, so both layouts must
            // contain it.
            View buttonFinish = view.findViewById(R.id.buttonFinish);
            buttonFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getFragmentManager();
                    // Pops the oldest entry and everything above it, emptying the back stack; in
                    // the status, layout picker, position picker flow this returns to the status
                    // fragment.
                    fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            });
        }
        return view;
    }



    /**
     * Binds a fixed 1-based position to one region button.
     */
    private class PositionTouchListener implements View.OnTouchListener {
        private final int position;
        public PositionTouchListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            clearPressed();
            v.setPressed(true);
            notifySelected(position);
            // Returning true consumes the event, so the view's own press handling does not run;
            // the pressed state is set above by hand.
            return true;
        }
    }

    /**
     * Needs the fragment's view to exist; only called from touch handlers on that view.
     */
    private void clearPressed() {
        View rootView = getView();
        View button;
        button = rootView.findViewById(R.id.one);
        if (button != null) {
            button.setPressed(false);
        }
        button = rootView.findViewById(R.id.two);
        if (button != null) {
            button.setPressed(false);
        }
        button = rootView.findViewById(R.id.three);
        if (button != null) {
            button.setPressed(false);
        }
        button = rootView.findViewById(R.id.four);
        if (button != null) {
            button.setPressed(false);
        }
    }

    /**
     * Not saved with the fragment; set by the layout picker that created it.
     */
    private PositionSelectedListener listener;
    private void notifySelected(int position) {
        if (listener != null) {
            listener.onPositionSelected(this, position);
        }
    }

    public int getLayout() {
        // getInt returns 0 when "layout" is missing, which onCreateView treats as no layout.
        return getArguments().getInt("layout");
    }

    public void setListener(PositionSelectedListener listener) {
        this.listener = listener;
    }
}
