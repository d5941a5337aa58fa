package app.cache2;

import android.content.Context;

import java.util.WeakHashMap;

public final class ContextSingleton {

  private final Context context;

  private static final WeakHashMap instances = new WeakHashMap<>();

  private ContextSingleton(Context context) {
    this.context = context;
  }

  public static ContextSingleton forContext(Context context) {
    ContextSingleton productForContext;
    synchronized (instances) {
      productForContext = (ContextSingleton) instances.get(context);
      if (productForContext == null) {
        productForContext = new ContextSingleton(context);
        instances.put(context, productForContext);
      }
    }
    return productForContext;
  }
}
