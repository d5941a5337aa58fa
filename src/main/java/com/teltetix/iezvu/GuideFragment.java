/*
 * Walks the user through a tap-driven guide whose current step is kept in GuidePrefs rather than
 * only in memory. Each tap reads the stored step, moves on by one, reports it to the progress
 * listener and shows that step. Back presses read the same stored value to go back to the start,
 * end the guide or skip past it. Showing step 5 through a tap also calls the skip listener.
 */
package com.teltetix.iezvu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

public class GuideFragment extends Fragment implements BackPressHandler {

    private ImageView imageView;
    private int progress;
    private FinishListener listener;
    private ProgressListener progressListener;
    private TextView textView;

    private SkipListener finishListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.guide_fragment, container, false);
        // Creating the view resets the stored step to 1 every time, so a guide always restarts
        // from the first step.
        GuidePrefs.putInt(getActivity(), 1, "teltetix.iezvu.guideProgress", "");
        imageView = (ImageView) view.findViewById(R.id.guide_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next step comes from the stored value, not the field. For example, stored 2
                // gives progress 3, which leaves the screen as it is and stores 3, so the
                // following tap shows step 4.
                progress = GuidePrefs.getInt(getActivity(), "teltetix.iezvu.guideProgress", "") + 1;

                if(progressListener != null) {
                    progressListener.onProgressChanged(progress);
                }
                showStep(progress, true);
            }
        });
        textView = (TextView) view.findViewById(R.id.guide_text);

        showStep(1, false);

        return view;
    }

    /**
     * Step 3 leaves the view unchanged but is stored, so the next tap goes on to step 4. A value
     * outside 1 to 5 changes nothing on screen but is still stored.
     */
    private void showStep(int progress, boolean shouldCallback) {
        switch (progress) {
            case 1:
                textView.setText(R.string.guide1);
                imageView.setImageResource(R.drawable.guide_01);
                break;
            case 2:
                textView.setText(R.string.guide2);
                imageView.setImageResource(R.drawable.guide_02);
                break;
            case 3:
                break;
            case 4:
                textView.setText(R.string.guide4);
                imageView.setImageResource(R.drawable.guide_04);
                break;
            case 5:
                // Step 5 clears the image. The skip listener is told only when the step came from
                // a tap, because back presses pass shouldCallback as false.
                imageView.setImageResource(0);
                if(shouldCallback && finishListener != null) {
                    finishListener.onSkip();
                }
                break;
        }
        GuidePrefs.putInt(getActivity(), progress, "teltetix.iezvu.guideProgress", "");
    }

    @Override
    public boolean onBackPressed() {
        // On step 1 the finish listener is told and the key is consumed. Steps 2 and 3 return to
        // step 1 and consume it, while step 4 jumps to step 5. Any other value returns false so
        // the host handles the press.
        progress = GuidePrefs.getInt(getActivity(), "teltetix.iezvu.guideProgress", "");
        switch (progress) {
            case 1:
                if(listener != null) {
                    listener.onFinished();
                }
                return true;
            case 2:
            case 3:
                showStep(1, false);
                return true;
            case 4:
                // This clears the image and stores 5 without calling the skip listener, and it
                // returns false so the host still acts on the back press.
                showStep(5, false);
                return false;
        }
        return false;
    }

    public void setFinishListener(FinishListener listener) {
        this.listener = listener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The skip listener is kept in the field named finishListener, and the finish listener is kept
     * in the field named listener.
     */
    public void setSkipListener(SkipListener finishListener) {
        this.finishListener = finishListener;
    }

    public interface ProgressListener {
        void onProgressChanged(int progress);
    }

    public interface FinishListener {
        void onFinished();
    }

    public interface SkipListener {
        void onSkip();
    }
}
