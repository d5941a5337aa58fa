/*
 * Sends WebView JavaScript console output to the verbose log and shows JavaScript alerts as native
 * dialogs built with the given context.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.teltetix.mitenor.R;

import app.util.LogUtil;

public class CustomWebClient extends WebChromeClient {
    private final Context context;
    public CustomWebClient(Context context) {
        this.context = context;
    }

    public boolean onConsoleMessage(ConsoleMessage cm) {
        if (cm != null) {
            LogUtil.logVerbose("CustomWebClient", " **Console [" + cm.sourceId() + "] (" + cm.lineNumber() + ") [" + cm.message() + "]");
        }
        // Returning true tells WebView the app has handled the console message.
        return true;
    }


    public boolean onJsTimeout(){
        LogUtil.logVerbose("CustomWebClient","onJsTimeout");
        return false;
    }

    /**
     * The dialog cannot be cancelled, so pressing OK is the only way to close it and
     * result.confirm() always runs, which lets the page's script continue; returning true tells
     * WebView the app is showing the alert.
     */
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(context, R.style.DialogStyle).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        }).setCancelable(false).create().show();

        return true;
    }

}
