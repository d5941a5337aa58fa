/*
 * Process-wide holder for the most recently attached JsBridge. registerHandler and sendMessage do
 * nothing until attach has been called.
 */
package app.webbridge;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

public class JsBridge2 {
    private static JsBridge2 instance;
    private JsBridge bridge;

    public static JsBridge2 getInstance() {
        // Lazily created on first use; the class lock keeps concurrent first calls from building
        // two instances.
        if(instance == null) {
            synchronized (JsBridge2.class) {
                if(instance == null) {
                    instance = new JsBridge2();
                }
            }
        }
        return instance;
    }

    public JsBridge attach(Context context, WebView view) {
        // Each attach makes a new bridge; handlers registered on the previous bridge are not
        // carried over.
        this.bridge = new JsBridge(context, view);
        return this.bridge;
    }

    public void registerHandler(String handlerName, JsBridge.JsHandler handler) {
        if(this.bridge != null) {
            this.bridge.registerHandler(handlerName, handler);
        }
    }

    public void sendToHandler(String handlerName, String data, JsBridge.JsHandler callbackHandler) {
        // The null namespace becomes "default" inside callHandler.
        this.sendMessage((String)null, handlerName, data, callbackHandler);
    }

    public void sendMessage(String namespace, String handlerName, String data, JsBridge.JsHandler callbackHandler) {
        Log.d("JsBridgeManager", "SharedMangaer sendMessage for " + namespace + " ");
        if(this.bridge != null) {
            this.bridge.callHandler(namespace, handlerName, data, callbackHandler);
        }

    }
}
