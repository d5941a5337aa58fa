/*
 * Lets code ask a screen which device service it belongs to.
 */
package provider;

import app.service.ServiceBitmask;

/**
 * A screen that belongs to one of the device's services.
 */
public interface ServiceTypeProvider {
    ServiceBitmask.Service2 getServiceType();
}
