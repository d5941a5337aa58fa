/*
 * Shows a set of images as pages in a dialog, and tells a listener when the user finishes on the
 * last page or backs out. The image ids travel in the fragment arguments and are read in onCreate.
 * onCreateView then builds a pager whose adapter inflates one page for each id. Swipe mode, finish
 * button mode, fullscreen and the listener are plain fields, so callers set them before the dialog
 * is shown. A "skipMessage" flag in a named preferences file lets callers show the dialog only
 * once.
 */
package com.teltetix.iezvu.popupinfo;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.teltetix.mitenor.R;
import com.teltetix.iezvu.devicelist.CustomViewPager;
import com.lwj.widget.viewpagerindicator.ViewPagerIndicator;

public class PopUp extends DialogFragment {
    private PopUpListener listener;
    private CustomViewPager viewPager;
    private boolean swipeMode = true;
    /**
     * Zero keeps the finish button hidden. Any other value shows it on the last page.
     */
    private int finishButtonMode = 0;
    private int[] imageResIds;
    private boolean fullscreen = false;

    public PopUp() {
    }

    /**
     * The pictures go in the arguments, so that the tutorial that the system makes again has them.
     */
    public PopUp(int[] imageResIds) {
        Bundle args = new Bundle();
        args.putIntArray("imageResIds", imageResIds);
        setArguments(args);
    }

    /**
     * Only called from a page that is not the last, so the new index stays below getCount.
     */
    private void goToNextPage() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    /**
     * A missing key reads as false, so a new preferences file shows the message. It stops only
     * after saveSkipMessage has written the flag under the same pref_name.
     */
    public static boolean shouldShowMessage(Context context, String pref_name) {
        SharedPreferences prefs = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        return !prefs.getBoolean("skipMessage", false);
    }

    public void setFinishButtonMode(int finishButtonMode) {
        this.finishButtonMode = finishButtonMode;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /**
     * apply writes to disk in the background, but a later shouldShowMessage on the same file
     * already reads true.
     */
    public void saveSkipMessage(Context context, String pref_name) {
        SharedPreferences prefs = context.getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("skipMessage", true);
        editor.apply();
    }

    public interface PopUpListener {
        void onFinished();

        /**
         * position is the page that was showing when the back key was released.
         */
        void onCanceled(int position);
    }

    private class GuidePagerAdapter extends PagerAdapter {
        private Context context;
        private int[] imageResIds;

        public GuidePagerAdapter(Context context, int[] imageResIds) {
            this.context = context;
            this.imageResIds = imageResIds;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            LayoutInflater inflater;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View imageLayout = inflater.inflate(R.layout.popup_pager_item, null);
            // With swipes off, tapping a page is the only way forward. With three images, taps on
            // pages 0 and 1 advance, and a tap on page 2 calls onFinished.
            if (!swipeMode) {
                imageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (imageResIds.length - 1 == position) {
                            listener.onFinished();
                        } else {
                            goToNextPage();
                        }
                    }
                });
            }
            // This is independent of swipeMode, so the finish button can sit on the last page in
            // either mode.
            if (imageResIds.length - 1 == position && finishButtonMode != 0) {
                ImageButton finishButton = (ImageButton) imageLayout.findViewById(R.id.finish_button);
                finishButton.setVisibility(View.VISIBLE);
                finishButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onFinished();
                    }
                });
            }
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            imageView.setImageResource(imageResIds[position]);

            container.addView(imageLayout);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imageResIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by the view that instantiateItem returned, so the pager matches a
            // view to its page by identity.
            return view.equals(object);
        }
    }

    public void setListener(PopUpListener listener) {
        this.listener = listener;
    }

    public void setSwipeMode(boolean swipeMode) {
        this.swipeMode = swipeMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are the ids stored by the array constructor, so a recreated fragment gets the same
        // pages.
        imageResIds = getArguments().getIntArray("imageResIds");
        // Made again by the system, the tutorial has no listener to tell, so it closes.
        if (listener == null) {
            dismiss();
        }

        // setStyle has effect only before the dialog is built, which is why fullscreen has to be
        // set before onCreate runs.
        if (fullscreen) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.popup_dialog, container, false);

        viewPager = (CustomViewPager) rootView.findViewById(R.id.guide_view_pager);

        viewPager.setAdapter(new GuidePagerAdapter(getActivity(), imageResIds));
        // The pager reads swipeMode when the view is made, just like the page adapter does.
        viewPager.setSwipeMode(swipeMode);

        ViewPagerIndicator indicator = (ViewPagerIndicator) rootView.findViewById(R.id.indicator_line);
        indicator.setViewPager(viewPager);

        // Touching outside does not close the dialog, so the user leaves through the back key or a
        // finish action.
        getDialog().setCanceledOnTouchOutside(false);
        // The window feature is requested here, while the dialog has no content yet.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                    KeyEvent event) {
                // Back is consumed on both down and up, so the dialog never cancels itself. Other
                // keys keep their default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The key comes down and up: the tutorial is left once.
                    if (event.getAction() == KeyEvent.ACTION_UP) listener.onCanceled(viewPager.getCurrentItem());
                    return true;
                } else {
                    return false;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
