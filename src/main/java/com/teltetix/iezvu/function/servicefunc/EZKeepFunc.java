/*
 * Differs from its web category base only in its saved-use key, taken from SERVICE_EZKEEP.
 */
package com.teltetix.iezvu.function.servicefunc;

import app.service.ServiceBitmask;

/**
 * Kept pages, a category of the maker's web service.
 */
public class EZKeepFunc extends WebCategoryFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_EZKEEP.getKey();
    }
}
