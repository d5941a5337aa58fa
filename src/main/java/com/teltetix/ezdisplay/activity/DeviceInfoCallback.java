/*
 * Answers a web page's bridge request for device information. It first checks that the fragment is
 * still attached, then fetches the advertising ID asynchronously. When that arrives, it collects
 * platform, app, locale, storage and token values into a map and sends the map back through the
 * responder. Every path ends in exactly one send: either null or the map.
 */
package com.teltetix.ezdisplay.activity;

import common.AdIdProvider;
import common.CrossBorderConsent;

import account.SessionStore;

import app.script.JavaScriptHelper;
import app.util2.AppUtils;

import app.webbridge.JsBridge;

import java.util.HashMap;
import java.util.Map;

class DeviceInfoCallback implements JsBridge.JsHandler {
    final WebViewerFragment fragment;

    DeviceInfoCallback(WebViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handle(String name, final JsBridge.JsResponder callback) {
        // A detached fragment gets a null reply, because the values below all need the fragment's
        // activity and the page still expects an answer.
        if (!fragment.isAdded()) {
            callback.sendNull();
            return;
        }

        AdIdProvider.fetch(fragment.getActivity(), aid -> {
            // Checked again because the ID arrives later, and the fragment may have been removed
            // in the meantime.
            if (!fragment.isAdded()) {
                callback.sendNull();
                return;
            }

            Map<String, Object> data = new HashMap<>();
            data.put("os", AppUtils.getPlatformName());
            data.put("osVersion", AppUtils.getOsVersion());
            data.put("appVersion", AppUtils.getAppVersion(fragment.getActivity()));
            data.put("protocolVersion", AppUtils.getProtocolVersion(fragment.getActivity()));
            data.put("aiurVersion", new JavaScriptHelper().getAiurVersion(fragment.deviceInfo));
            data.put("locale", AppUtils.getCountryCode());
            data.put("language", AppUtils.getLocaleTag());
            data.put("appId", AppUtils.getAppPackageName(fragment.getActivity()));
            data.put("preferredStorage", AppUtils.getPreferredStorage(fragment.getActivity()));

            data.put("deviceToken", AppUtils.getDeviceToken());
            // When no ID was obtained the adid key is left out rather than set to null.
            if (aid != null) {
                data.put("adid", aid);
            }

            long appFirstLaunchTime = CrossBorderConsent.getFirstLaunchTime(fragment.getActivity());
            String sessionId = SessionStore.getMobileToken(fragment.getActivity());
            data.put("mobile-registration-token", sessionId);
            // The launch time is divided by 1000 and sent as a string, e.g. 12345 becomes "12".
            data.put("app-first-launch-time", String.valueOf(appFirstLaunchTime / 1000L));

            callback.sendMap(data);
        });
    }
}
