/*
 * Hands out one ContextSingleton per Context, creating it on the first request and reusing it
 * while it is still reachable. Both the Context keys and the cached instances are held weakly, so
 * the cache keeps neither alive.
 */
package app.cache2;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ContextSingleton {

  private final Context context;

  /**
   * Maps each Context to a WeakReference to its instance. The value must be weak because the
   * instance holds its Context strongly, and a strong value would keep the weak key reachable.
   */
  private static final WeakHashMap instances = new WeakHashMap<>();

  private ContextSingleton(Context context) {
    this.context = context;
  }

  public static ContextSingleton forContext(Context context) {
    ContextSingleton productForContext;
    // Lookup and insert happen under one lock because WeakHashMap is not synchronized.
    synchronized (instances) {
      WeakReference ref = (WeakReference) instances.get(context);
      productForContext = ref == null ? null : (ContextSingleton) ref.get();
      // A missing entry and a cleared reference both lead to a new instance, which replaces the
      // mapping.
      if (productForContext == null) {
        productForContext = new ContextSingleton(context);
        instances.put(context, new WeakReference<>(productForContext));
      }
    }
    return productForContext;
  }
}
