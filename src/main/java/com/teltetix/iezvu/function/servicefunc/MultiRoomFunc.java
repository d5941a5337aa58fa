/*
 * Multi-room category. WebCategoryFunc builds its page and sends this key as the category name.
 */
package com.teltetix.iezvu.function.servicefunc;

import app.service.ServiceBitmask;

/**
 * Playing in several rooms, a category of the maker's web service.
 */
public class MultiRoomFunc extends WebCategoryFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_MULTIROOM.getKey();
    }
}
