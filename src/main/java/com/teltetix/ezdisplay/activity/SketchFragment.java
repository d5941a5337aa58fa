/*
 * Adds a drawing overlay to a wifi display fragment, toggled by a collapsible sketch menu item.
 * Expanding the item pins a toolbox from SketchActionProvider to the bottom of the root view,
 * shows the SketchView and hides the other menu items. Collapsing saves the tool preferences,
 * removes the toolbox, clears and hides the sketch, and restores the items. The action provider
 * serves as the SketchView's paint delegate. A global layout listener keeps the toolbox above the
 * bottom inset. A SketchStateListener can decide whether the menu appears and is told when
 * sketching is enabled or disabled.
 */
package com.teltetix.ezdisplay.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.view.SketchView;

import app.util.AppExitHelper;

import app.util2.DrawableUtils;

import app.util.ImageUtil;

import java.io.FileNotFoundException;

public abstract class SketchFragment extends WifiDisplayFragment{
    private SketchStateListener stateListener;
    protected View toolboxView;
    protected SketchView sketchView;
    protected SketchActionProvider actionProvider;
    protected MenuItem sketchMenuItem;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Visible-item count, taken right after the toolbox is added or removed and before the posted
     * visibility change runs. It stays 0 for a menu of one item or fewer. The layout listener
     * adjusts the toolbox margin only when this exceeds 1.
     */
    private int menuVisibleCount;
    private void countVisibleItems(Menu menu){
        int c = 0;
        if(menu.size()>1) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    c++;
                }
            }
        }
        menuVisibleCount = c;
    }
    protected void setMenuItemsVisible(final Menu menu, final boolean visible){
        // Posted to the main looper, so the change runs after the current menu callback returns.
        // The slide item changes only when allowsSlideMenu is true, which it is not by default, so
        // otherwise it keeps its visibility.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i < menu.size(); i++){
                    MenuItem item = menu.getItem(i);
                    if(item.getItemId() != R.id.menu_slide) {
                        item.setVisible(visible);
                    }else{
                        if(allowsSlideMenu()){
                            item.setVisible(visible);
                        }
                    }
                }
            }
        });
    }
    protected boolean allowsSlideMenu(){
        return false;
    }
    protected boolean shouldShowSketchMenu(){
        if(stateListener!=null){
            return stateListener.wantsSketchMenu();
        }
        return true;
    }
    public void collapseSketchMenu(){
        if(sketchMenuItem!=null){
            sketchMenuItem.collapseActionView();
        }
    }
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Without a state listener the sketch menu is always shown.
        if(shouldShowSketchMenu()) {
            inflater.inflate(R.menu.sketch, menu);
            sketchMenuItem = menu.findItem(R.id.menu_sketch);
            sketchMenuItem.setIcon(DrawableUtils.tintDrawable(getActivity(), R.drawable.connect_open_btn_sketch, R.color.icon_blue));
            MenuItemCompat.setOnActionExpandListener(sketchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    actionProvider.savePreferences();
                    if (toolboxView != null) {
                        ((ViewGroup) getView()).removeView(toolboxView);
                        toolboxView = null;
                        countVisibleItems(menu);
                    }
                    disableSketch();
                    setMenuItemsVisible(menu, true);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (toolboxView != null) {
                        ((ViewGroup) getView()).removeView(toolboxView);
                    }
                    // Any earlier toolbox is removed first, so repeated expands never stack two
                    // toolboxes.
                    toolboxView = actionProvider.createAccessoryView();
                    if (toolboxView != null) {
                        // Full width along the bottom. These layout params assume the root view is
                        // a RelativeLayout.
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        if (getView() != null) {
                            ((ViewGroup) getView()).addView(toolboxView, param);
                            countVisibleItems(menu);
                        }
                    }
                    enableSketch();
                    setMenuItemsVisible(menu, false);
                    return true;
                }
            });
            // The provider comes from the inflated menu item, and sketchView must already exist
            // from onCreateView when the menu is created.
            actionProvider = (SketchActionProvider) MenuItemCompat.getActionProvider(sketchMenuItem);
            sketchView.setDrawingToolDelegate(actionProvider);
            actionProvider.setSaveListener(new SketchActionProvider.SaveListener() {
                @Override
                public void onSave(SketchActionProvider actionProvider) {
                    saveAnnotation();
                }
            });
            // Re-applies the current sketch visibility to the newly inflated item, which runs the
            // matching expand or collapse listener.
            if (isSketchVisible()) {
                sketchMenuItem.expandActionView();
            } else {
                sketchMenuItem.collapseActionView();
            }
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Sets the bottom margin to the bottom inset, or 0 when there is none. It relays out
            // only when the value changed, so its own layout pass does not trigger it again.
            if (toolboxView != null && getActivity()!=null && menuVisibleCount>1) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolboxView.getLayoutParams();
                int bottomMargin = AppExitHelper.hasBottomInset() ? AppExitHelper.getBottomInset(getActivity()) : 0;
                if (bottomMargin != layoutParams.bottomMargin) {
                    layoutParams.bottomMargin = bottomMargin;
                    toolboxView.setLayoutParams(layoutParams);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        sketchView = (SketchView)view.findViewById(R.id.sketchView);
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Collapsing first runs the collapse listener, which saves preferences and hides the
        // sketch while sketchView still exists.
        if(sketchMenuItem!=null){
            sketchMenuItem.collapseActionView();
            sketchMenuItem = null;
        }
        if(sketchView!=null) {
            sketchView.clear();
            sketchView = null;
        }
        if(toolboxView!=null){
            ((ViewGroup)getView()).removeView(toolboxView);
            toolboxView = null;
        }
        if(getView()!=null){
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        super.onDestroyView();
    }

    protected void onSketchHidden(){}
    protected void onSketchShown(SketchView sketchView){}


    public void disableSketch(){
        // Strokes are cleared before hiding, so a later enable starts with an empty canvas.
        // Subclasses are notified through onSketchHidden before the state listener is.
        sketchView.clearCanvas();
        sketchView.setVisibility(View.INVISIBLE);
        onSketchHidden();

        if(stateListener!=null){
            stateListener.onSketchDisabled();
        }
    }

    public void enableSketch(){
        sketchView.setVisibility(View.VISIBLE);
        onSketchShown(sketchView);

        if(stateListener!=null){
            stateListener.onSketchEnabled(sketchView);
        }
    }

    protected String getCategory(){
        return getArguments().getString("com.teltetix.MediaPlayerWindow.category");
    }

    public boolean isSketchExpanded(){
        if(sketchMenuItem!=null) {
            return sketchMenuItem.isActionViewExpanded();
        }
        return false;
    }

    /**
     * Requires sketchView, which is null after onDestroyView.
     */
    public boolean isSketchVisible() {
        return sketchView.getVisibility() == View.VISIBLE;
    }

    public void saveAnnotation(){
        // Uses the root view's drawing cache, so the saved image holds the sketch drawn over the
        // content. Returns without saving when no cache exists. A failed save prints the stack
        // trace and shows no toast.
        Bitmap cache = getView().getDrawingCache();
        if(cache==null){
            return;
        }

        try {
            ImageUtil.saveImageToGallery(getActivity(), cache);
            Toast.makeText(getActivity(), R.string.message_annotation_saved, Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setStateListener(SketchStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public interface SketchStateListener{
        boolean wantsSketchMenu();
        void onSketchEnabled(SketchView view);
        void onSketchDisabled();
    }
}
