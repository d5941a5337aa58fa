/*
 * Differs from its web category base only in its saved-use key, which comes from the
 * SERVICE_EZBOARD entry.
 */
package com.teltetix.iezvu.function.servicefunc;

import app.service.ServiceBitmask;

/**
 * The shared board, a category of the maker's web service; its page is told this phone's name and role.
 */
public class EZBoardFunc extends WebCategoryFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_EZBOARD.getKey();
    }
}
