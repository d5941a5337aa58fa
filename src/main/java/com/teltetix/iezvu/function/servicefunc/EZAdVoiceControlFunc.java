/*
 * Its saved-use key is the one of the SERVICE_AD_VOICECONTROL entry in ServiceBitmask.Service2,
 * and its tag is the class's toString, computed once.
 */
package com.teltetix.iezvu.function.servicefunc;

import app.service.ServiceBitmask;

/**
 * Voice control variant that keeps every setting of EZAdFunc and changes only its saved-use key and
 * tag.
 */
public class EZAdVoiceControlFunc extends EZAdFunc {

    private static final String TAG = EZAdVoiceControlFunc.class.toString();

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_AD_VOICECONTROL.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
