/*
 * Radio category. WebCategoryFunc supplies its page and tag; this key supplies saved use and the
 * category name.
 */
package com.teltetix.iezvu.function.servicefunc;

import app.service.ServiceBitmask;

/**
 * Radio stations, a category of the maker's web service.
 */
public class RadioFunc extends WebCategoryFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_RADIO.getKey();
    }
}
