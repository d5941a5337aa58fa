/*
 * Handles the result of a service request. When the handler is a ServiceInfo2, each listed service
 * type refreshes the matching fragment state: channel, app, SSO, or all three for "all". Each
 * recognised type then calls the page's JavaScript callback with the original URL. Any other
 * handler type makes onResult return false.
 */
package com.teltetix.ezdisplay.activity;

import app.util.LogUtil;

import webservice.ServiceHandler;
import webservice.ServiceInfo2;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

class ServiceTypeCallback implements ServiceHandler.ServiceResultListener {
    final WebClient client;
    final ServiceHandler handler;
    final String url;

    ServiceTypeCallback(WebClient client, ServiceHandler handler, String url) {
        this.client = client;
        this.handler = handler;
        this.url = url;
    }

    @Override
    public boolean onResult() {

        if (handler instanceof ServiceInfo2) {
            ServiceInfo2 serviceInfo = (ServiceInfo2) handler;
            String[] types = serviceInfo.getServiceTypes();
            String callback = serviceInfo.getCallback();
        
            LogUtil.logVerbose("WebviewerFragment", "service type " + Arrays.toString(types));

            // The callback fires once per recognised type, so a list such as ["app","sso"] calls
            // it twice; unknown types are only logged.
            for(String type : types) {
                switch(type) {
                case "all":
                    client.fragment.refreshChannelInfo();
                    client.fragment.refreshSsoInfo();
                    client.fragment.refreshAppInfo();

                    sendCallback(callback);

                    break;
                case "ezchannel":
                    client.fragment.refreshChannelInfo();
                    sendCallback(callback);

                    break;
                case "app":
                    client.fragment.refreshAppInfo();
                    sendCallback(callback);

                    break;
                case "sso":
                    client.fragment.refreshSsoInfo();
                    sendCallback(callback);
                    break;
                default:
                    LogUtil.logVerbose("WebviewerFragment", "unhandled service type " + type);
                }
            }

            // Returns true for any ServiceInfo2, even when none of its types matched.
            return true;
        }
        
        return false;
    }

    /**
     * Builds a call like cb({"url":"..."}) and runs it in the fragment's web view; a null callback
     * name sends nothing.
     */
    private void sendCallback(String callback) {
        if (callback != null) {
            LogUtil.logVerbose("WebviewerFragment", "callback " + callback);
            JSONObject obj = new JSONObject();
            try {
                obj.put("url", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            client.fragment.webView.evaluateJavascript(callback + "(" + obj.toString() + ")", null);
        }

    }
}
