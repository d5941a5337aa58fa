/*
 * Holds one integer resource id as a compile-time constant inside an abstract holder class.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int resourceId = 2131297529;
}
