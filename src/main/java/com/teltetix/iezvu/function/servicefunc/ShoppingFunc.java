/*
 * Shopping category. WebCategoryFunc builds its page and sends this key as the category name.
 */
package com.teltetix.iezvu.function.servicefunc;

import app.service.ServiceBitmask;

/**
 * Shopping, a category of the maker's web service.
 */
public class ShoppingFunc extends WebCategoryFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_SHOPPING.getKey();
    }
}
