/*
 * Answers the page's getAppInfo bridge call. The advertising ID is fetched first, and the reply
 * map of app, platform, locale and session values is built and sent once, inside that fetch's
 * callback.
 */
package com.teltetix.iezvu.activity;

import common.AdIdProvider;
import common.CrossBorderConsent;
import app.util2.AppUtils;
import app.webbridge.JsBridge;

import account.DebugHistory;
import account.SessionStore;

import java.util.HashMap;
import java.util.Map;

class AppInfoHandler implements JsBridge.JsHandler {
    /**
     * The sign-in activity serves as the context for every lookup in the reply.
     */
    final AccountLoginActivity activity;

    AppInfoHandler(AccountLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(String params, JsBridge.JsResponder call) {
        // The reply is built inside the callback, so the page receives nothing until the ad ID
        // lookup completes.
        AdIdProvider.fetch(activity, adId -> {
            Map<String, String> appInfoMap = new HashMap<String, String>();
            appInfoMap.put("os", AppUtils.getPlatformName());
            appInfoMap.put("osVersion", AppUtils.getOsVersion(  ));
            appInfoMap.put("appVersion", AppUtils.getAppVersion(activity));
            appInfoMap.put("protocolVersion", AppUtils.getProtocolVersion(activity));
            appInfoMap.put("aiurVersion", DebugHistory.getSessionId(activity));
            appInfoMap.put("locale", AppUtils.getCountryCode());
            appInfoMap.put("language", AppUtils.getLocaleTag());
            appInfoMap.put("appId", AppUtils.getAppPackageName(activity));
            appInfoMap.put("preferredStorage", AppUtils.getPreferredStorage(activity));
            appInfoMap.put("deviceToken", AppUtils.getDeviceToken());
            // The "adid" key is left out entirely when no ID is available, rather than sent as
            // null.
            if (adId!=null) {
                appInfoMap.put("adid", adId);
            }
            long firstLaunchTime = CrossBorderConsent.getFirstLaunchTime(activity);
            appInfoMap.put("mobile-registration-token", SessionStore.getMobileToken(activity));
            // Milliseconds are turned into whole seconds by integer division, so 5500 becomes "5".
            appInfoMap.put("app-first-launch-time", String.valueOf(firstLaunchTime/1000));
            call.sendMap(appInfoMap);
        });
    }
}
