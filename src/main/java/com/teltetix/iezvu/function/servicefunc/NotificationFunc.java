/*
 * News category. Its saved-use key is also the category that WebCategoryFunc asks the web service
 * for.
 */
package com.teltetix.iezvu.function.servicefunc;

import app.service.ServiceBitmask;

/**
 * The maker's news, a category of its web service.
 */
public class NotificationFunc extends WebCategoryFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_NOTIFICATION_NEWS.getKey();
    }
}
