/*
 * Contract for a factory that builds an object from an application Context and reports a list of
 * dependencies.
 */
package app.component;

import android.content.Context;

import java.util.List;

public interface ComponentFactory {

  Object create(Context appContext);

  List dependencies();
}
