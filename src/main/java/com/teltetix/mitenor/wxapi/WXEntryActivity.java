/*
 * Receives callbacks from the WeChat open SDK. It creates and registers an IWXAPI with the
 * configured app ID and hands it the launching intent and any later intents. For an auth response
 * it posts a PlaybackEvent with the error code and auth code to the default EventBus; requests are
 * only logged. The activity finishes after each response.
 */
package com.teltetix.mitenor.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

import events.PlaybackEvent;
import app.config.FeatureFlags;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    private IWXAPI wxApi;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String appId = FeatureFlags.getWeChatAppId();
        wxApi = WXAPIFactory.createWXAPI(this, appId, false);
        wxApi.registerApp(appId);

        // Exceptions from the first intent are only printed; the call in onNewIntent is not
        // wrapped.
        try {
            wxApi.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the newest intent.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d("WXEntryActivity", "req type " + baseReq.getType());
        baseReq.getType();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                // The cast relies on the response type being COMMAND_SENDAUTH.
                SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                PlaybackEvent event = new PlaybackEvent(1,
                        baseResp.errCode, resp.code);
                EventBus.getDefault().post(event);
                break;
            default:
                break;
        }
        // Runs for every response type, including ones ignored above.
        finish();
    }
}
