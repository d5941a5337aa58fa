/*
 * Opens the web viewer for a web-type service: invokeFunction builds an argument bundle, and
 * createWebViewFragment places a WebViewerFragment in the given container. The bundle holds the
 * start URL, the Facebook and server-info flags, and ezboard user info. Subclasses fill the
 * plug-in fields through the protected setters before invokeFunction runs. Each hook left null is
 * skipped. The start URL comes from webUrlInterface when that gives a non-empty value, and from a
 * locale-based default otherwise.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;

import app.plugin.CacheSettings;
import app.plugin.DisplaySettings;
import app.plugin.ServiceFunc;
import app.plugin.WebCategoryInterface;
import app.plugin.WebMediaInterface;
import app.plugin.WebUrlInterface;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.ezdisplay.activity.WebViewerFragment;
import com.teltetix.iezvu.activity.MiteNorPreferenceActivity;

import account.AppState;
import account.MiteNorUrls;

import java.util.Locale;

import app.service.ServiceBitmask;

public class WebBaseFunc extends ServiceFunc {
    /**
     * Optional hooks stored by the protected setters; createWebViewFragment passes each non-null
     * one to the fragment, and a null one is simply not passed.
     */
    private DisplaySettings webUiInterface;
    private SketchFragment.SketchStateListener mSketchDelete;
    private WebUrlInterface webUrlInterface;
    private WebTouchInterface webTouchInterface;
    private CacheSettings webSettingInterface;
    private WebMediaInterface webMediaInterface;
    private WebCategoryInterface webCatogeryInterface;
    /**
     * Delegates to MiteNorUrls with an empty session string in place of the sessionId parameter.
     */
    private String getDefaultURL(Activity activity, DeviceInfo deviceInfo, String sessionId){
        return MiteNorUrls.getAndroidWebUrl(activity, deviceInfo, "");
    }
    private String getDefaultUsURL(Activity activity, DeviceInfo deviceInfo, String sessionId){
        return MiteNorUrls.getAndroidWebUsUrl(activity, deviceInfo, "");
    }
    /**
     * Prefers the URL from webUrlInterface; when no interface is set or it returns null or an
     * empty string, falls back to getDefaultUrl using the default locale's country code.
     */
    private String getURL(Activity activity, DeviceInfo deviceInfo, String sessionId) {
        if(getURL(activity.getApplicationContext(), deviceInfo,sessionId) == null || getURL(activity.getApplicationContext(), deviceInfo,sessionId).isEmpty()){
        return getDefaultUrl(activity, deviceInfo, Locale.getDefault().getCountry(),sessionId);
        }else {
            return getURL(activity.getApplicationContext(), deviceInfo,sessionId);
        }
    }
    public String getURL(Context context, DeviceInfo deviceInfo, String sessionId) {
        if(webUrlInterface!=null){
            return webUrlInterface.getUrl(context, deviceInfo,sessionId);
        }else {
            return null;
        }
    }
    protected void setWebUiInterface(DisplaySettings webUiInterface){
        this.webUiInterface=webUiInterface;
    }
    protected void setWebUrlInterface(WebUrlInterface webUrlInterface){
        this.webUrlInterface=webUrlInterface;
    }
    protected void setWebTouchInterface(WebTouchInterface webTouchInterface){
        this.webTouchInterface=webTouchInterface;
    }
    protected void setWebSettingInterface(CacheSettings webSettingInterface){
        this.webSettingInterface=webSettingInterface;
    }
    protected void setWebMediaInterface(WebMediaInterface webMediaInterface){
        this.webMediaInterface=webMediaInterface;
    }
    protected void setWebCatogeryInterface(WebCategoryInterface webCatogeryInterface){
        this.webCatogeryInterface=webCatogeryInterface;
    }
    protected void setSketchDelete(SketchFragment.SketchStateListener sketchDelete){
        mSketchDelete=sketchDelete;
    }
    private String getWebCatogary(){
        if(webCatogeryInterface!=null){
           return webCatogeryInterface.getWebCategory();
        }else {
            return null;
        }
    }
    /**
     * False only when the default locale's country is CN in any letter case; invokeFunction then
     * writes wants_facebook_tag as false, otherwise that key is left out of the bundle.
     */
    private boolean shouldShowFacebook () {
        return !Locale.getDefault().getCountry().equalsIgnoreCase("CN");
    }

    @Override
    protected String getTag() {
        return WebBaseFunc.class.toString();
    }

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_WEB.getKey();
    }

    /**
     * Example: a country code of "DE" has length 2, so the regional default is used; an empty
     * code, as a locale without a country gives, selects the US address instead.
     */
    public String getDefaultUrl(Activity activity, DeviceInfo deviceInfo, String countryCode, String sessionId){
           if(countryCode.length()>0){
            return getDefaultURL(activity, deviceInfo, sessionId);
        }else {
            return getDefaultUsURL(activity, deviceInfo, sessionId);
        }
    }

    @Override
    public void invokeFunction(Activity activity, int mediaPlayerWindowResId, DeviceInfo deviceInfo, Bundle useArguments, String sessionId) {
        // The caller's bundle is reused and written into, so the keys added below also appear in
        // the object the caller passed in.
        Bundle arguments;
        if (useArguments != null) {
            arguments = useArguments;
        } else {
            arguments = new Bundle();
        }

        arguments.putString("default_url", getURL(activity,deviceInfo,sessionId));

        if (!shouldShowFacebook()) {
            arguments.putBoolean("wants_facebook_tag", false);
        }
        if(webMediaInterface!=null && webMediaInterface.addServerUrlInfo()){
            arguments.putBoolean("serverinfo", true);
        }
        // Only the ezboard category gets this query fragment, e.g. host name desk1 and label
        // teacher give "&username=desk1&role=teacher".
        if(getWebCatogary()!=null && getWebCatogary().equals("ezboard")) {
            String hostname = MiteNorPreferenceActivity.getHostName(activity);
            String role = AppState.getLabel();
            arguments.putString("ezboardinfo", "&username=" + hostname + "&role=" + role);
        }
        createWebViewFragment(activity, mediaPlayerWindowResId, arguments, deviceInfo);
    }
    protected void createWebViewFragment(Activity activity, int mediaPlayerWindowResId, Bundle arguments, DeviceInfo deviceInfo) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();

        // The lookup uses getTag(), so a subclass that returns its own tag gets its own fragment
        // in the FragmentManager.
        WebViewerFragment webViewFragment = (WebViewerFragment) fm.findFragmentByTag(getTag());
        // Only a newly created fragment receives the bundle and the category; an existing one is
        // re-attached, so the arguments built in invokeFunction do not reach it.
        if (webViewFragment == null) {
            webViewFragment = new WebViewerFragment();
            String webCatogary = getWebCatogary();
            if(webCatogary!=null && !webCatogary.isEmpty()) {
                arguments.putString("com.teltetix.MediaPlayerWindow.category", webCatogary);
            }
            webViewFragment.setArguments(arguments);
            tx.add(mediaPlayerWindowResId, webViewFragment, getTag());
        } else {
            tx.attach(webViewFragment);
        }
        // The hooks are applied on both the new and the re-attached path, so an existing fragment
        // also picks up the current interfaces.
        if(webUiInterface!=null) {
            webViewFragment.setWebUiInterface(webUiInterface);
        }
        if(mSketchDelete!=null){
            webViewFragment.setSketchCallback(mSketchDelete);
        }
        if(webTouchInterface!=null) {
            webViewFragment.setWebTouchInterface(webTouchInterface);
        }
        if(webSettingInterface!=null) {
            webViewFragment.setWebSettingInterface(webSettingInterface);
        }

        // commit() schedules the transaction, so the fragment is not yet added or attached when
        // this method returns.
        tx.commit();
    }
}
