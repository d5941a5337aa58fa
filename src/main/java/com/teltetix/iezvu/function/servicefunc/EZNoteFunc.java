/*
 * Differs from its web category base only in its saved-use key, from SERVICE_EZNOTE.
 */
package com.teltetix.iezvu.function.servicefunc;

import app.service.ServiceBitmask;

/**
 * Notes, a category of the maker's web service.
 */
public class EZNoteFunc extends WebCategoryFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_EZNOTE.getKey();
    }
}
