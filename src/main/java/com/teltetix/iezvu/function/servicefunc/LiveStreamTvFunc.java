/*
 * Live TV category. WebCategoryFunc supplies everything except this saved-use key, which also
 * serves as the category name.
 */
package com.teltetix.iezvu.function.servicefunc;

import app.service.ServiceBitmask;

/**
 * Live TV streams, a category of the maker's web service.
 */
public class LiveStreamTvFunc extends WebCategoryFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_TV.getKey();
    }
}
