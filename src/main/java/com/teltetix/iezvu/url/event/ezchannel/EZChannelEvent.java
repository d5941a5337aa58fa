package com.teltetix.iezvu.url.event.ezchannel;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import scheme.UrlHandler;
import api.EZChannelApi;

public class EZChannelEvent extends UrlHandler {
    public EZChannelEvent(String url) {
        super(url);
    }

    public enum EZChannelAction {
        login("login"),
        add("add"),
        logout("logout"),
        unknown("unknown");

        private String label;
        EZChannelAction(String label) {
            this.label = label;
        }

        /**
         * Returns unknown for any label that matches no constant, including null, because
         * equals(null) is false.
         */
        public static EZChannelAction fromLabel(String label) {
            for(EZChannelAction action: values()) {
                if(action.label.equals(label)) {
                    return action;
                }
            }
            return unknown;
        }
    }

    @Override
    protected String getScheme() {
        return "ezchannel://";
    }

    @Override
    public boolean handle(Activity activity) {
        EZChannelAction action = currentAction();
        switch (action) {
            case login:
                EZChannelApi api = new EZChannelApi();
                String token = Uri.parse(getUrl()).getQueryParameter("token");
                api.login(activity, token);
                // The token from the link is stored so that later logout and add calls can read it
                // through EZChannelLogin.getToken.
                EZChannelLogin.saveToken(activity, token);
                break;
            case logout:
                // The token is read for the API logout before EZChannelLogin.logout overwrites the
                // stored token with an empty string.
                new EZChannelApi().logout(activity, EZChannelLogin.getToken(activity));
                new EZChannelLogin(activity, null).logout();
                break;
            case add:
                EZChannelHelper helper = new EZChannelHelper(activity);
                Bundle bundle = new Bundle();
                bundle.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.name", getParameter("name"));
                bundle.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.url", getParameter("url"));
                bundle.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.from", getParameter("source_from"));
                bundle.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.type", getParameter("source_type"));
                // The image key is set only when the parameter is non-empty, which matches
                // EZChannelAdd's check for a null or empty image.
                if (!getParameter("image").isEmpty()) {
                    bundle.putString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.image", getParameter("image"));
                }
                helper.addItem(bundle);
                break;
            default:
                break;
        }
        // Returns true for every action, including unknown.
        return true;
    }

    private EZChannelAction currentAction() {
        return EZChannelAction.fromLabel(getAction());
    }
}
