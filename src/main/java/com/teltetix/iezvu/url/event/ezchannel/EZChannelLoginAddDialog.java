/*
 * Dialog that logs in to the channel through an embedded WebView and then adds the item described
 * by its arguments Bundle. The flow runs onCreateView, startLogin, the WebView login, onLoggedIn,
 * addToChannel, and finally the EZChannelAdd worker thread. The arguments must carry the
 * ezchanneladd keys that EZChannelAdd reads. Results come back as Handler messages (1 added, 2 add
 * failed, 3 login failed), so the toast, the AddDialogListener call and dismiss always run on the
 * thread that created the handler.
 */
package com.teltetix.iezvu.url.event.ezchannel;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import analytics.GaTracker;

import com.teltetix.mitenor.R;

public class EZChannelLoginAddDialog extends DialogFragment {
    private Handler handler = null;
    private EZChannelLogin.EZChannelLoginWebview webView;
    private RelativeLayout rootLayout;
    private AddDialogListener listener;

    /**
     * onAddResult runs on EZChannelAdd's worker thread, so the result is posted to the handler and
     * not shown directly. The item name goes in msg.obj for the toast text.
     */
    private void addToChannel(String token, final Bundle bundle) {
        final String name = bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.name");

        EZChannelAdd channelAdd = new EZChannelAdd(getActivity());
        channelAdd.setResultListener(new EZChannelAdd.AddResultListener() {
            @Override
            public void onAddResult(EZChannelAdd.AddResult result) {
                switch(result) {
                    case SUCCESS:
                        Message msg = new Message();
                        msg.obj = name;
                        msg.what = 1;
                        if (handler != null) {
                            handler.sendMessage(msg);
                        }
                        break;
                    default:
                        Message errorMsg = new Message();
                        errorMsg.obj = name;
                        errorMsg.what = 2;
                        if (handler != null) {
                            handler.sendMessage(errorMsg);
                        }
                }
            }
        });
        channelAdd.add(token, bundle);
    }


    private void startLogin(final Bundle arguments) {
        // The WebView is built inside EZChannelLogin and only borrowed here. It is added to
        // rootLayout to fill it, and only then is the login page loaded.
        EZChannelLogin channelLogin = new EZChannelLogin(getActivity(), new EZChannelLogin.LoginListener(){

            @Override
            public void onLoggedIn(String token) {
                addToChannel(token, arguments);
            }

            @Override
            public void onLoginFailed() {
                Message msg = new Message();
                msg.what = 3;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            }
        });
        webView = channelLogin.getWebView();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        rootLayout.addView(webView);
        channelLogin.loadLoginPage();
    }

    public void setListener(AddDialogListener l){
        this.listener = l;
    }

    public interface AddDialogListener {
        void onAddFailed();
        void onAddSucceeded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it is bound to the main thread, where Toast and dismiss must run.
        // Every message, whatever its code, ends with dismiss.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String name;
                switch (msg.what) {
                    case 1:
                        //Add succeeded
                        name = (String) msg.obj;
                        GaTracker.sendEvent("ezchannel", "add to channel", "from mitenor");
                        Toast.makeText(getActivity(), "Successfully added " + name + " to Channel", Toast.LENGTH_LONG).show();
                        if(listener != null) {
                            listener.onAddSucceeded();
                        }
                        break;
                    case 2:
                        name = (String) msg.obj;
                        Toast.makeText(getActivity(), "Failed to add " + name + " to Channel", Toast.LENGTH_LONG).show();
                        if(listener != null) {
                            listener.onAddFailed();
                        }
                        break;
                    case 3:
                        //Login Failed
                        Toast.makeText(getActivity(), "Login Failed", Toast.LENGTH_LONG).show();
                        if(listener != null) {
                            listener.onAddFailed();
                        }
                        break;
                }
                dismiss();

                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final Bundle arguments = getArguments();

        View rootView = inflater.inflate(R.layout.ezchannel_dialog, container);

        rootLayout = (RelativeLayout) rootView.findViewById(R.id.ezchannel_root);

        // rootLayout must already be assigned, since startLogin adds the WebView to it.
        startLogin(arguments);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Back cannot close the dialog, so it only closes when a handler message arrives.
        getDialog().setCancelable(false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Nulling the handler makes the null checks drop any login or add result that arrives
        // after the dialog is destroyed.
        handler = null;
        super.onDestroy();
    }
}
