/*
 * Makes a ServiceFunc from a function class through its no-argument constructor, and turns
 * reflection failures into IllegalStateException.
 */
package usage;

import app.plugin.ServiceFunc;

/**
 * A service's function, made from the function class of its ServiceBitmask entry; the hub opens
 * services through it and screens count their use through it.
 */
public abstract class UsageTracker {

    public static ServiceFunc getServiceFunc(Class functionClass) {
        try {
            // A class that is not a ServiceFunc fails here with ClassCastException.
            return (ServiceFunc) functionClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
