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
        if (!fragment.isAdded()) {
            callback.discard();
            return;
        }

        AdIdProvider.fetch(fragment.getActivity(), aid -> {
            if (!fragment.isAdded()) {
                callback.discard();
                return;
            }

            Map<String, Object> data = new HashMap<>();
            data.put("os", AppUtils.getOs());
            data.put("osVersion", AppUtils.getOsVersion());
            data.put("appVersion", AppUtils.getAppVersion(fragment.getActivity()));
            data.put("protocolVersion", AppUtils.getProtocolVersion(fragment.getActivity()));
            data.put("aiurVersion", new JavaScriptHelper().getAiurVersion(fragment.deviceInfo));
            data.put("locale", AppUtils.getLocale());
            data.put("language", AppUtils.getLanguage());
            data.put("appId", AppUtils.getAppId(fragment.getActivity()));
            data.put("preferredStorage", AppUtils.getPreferredStorage(fragment.getActivity()));

            data.put("deviceToken", AppUtils.getDeviceToken());
            if (aid != null) {
                data.put("adid", aid);
            }

            long appFirstLaunchTime = CrossBorderConsent.getFirstLaunchTime(fragment.getActivity());
            String sessionId = SessionStore.getRegistrationToken(fragment.getActivity());
            data.put("mobile-registration-token", sessionId);
            data.put("app-first-launch-time", String.valueOf(appFirstLaunchTime / 1000L));

            callback.respond(data);
        });
    }
}
