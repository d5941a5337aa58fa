/*
 * Two-way message bridge between Java and JavaScript running in a WebView, exposed to the page as
 * JsBridgeDispatcher. JavaScript calls sendMessageFromJs to run a registered Java handler, and the
 * handler answers through a JsResponder that calls
 * WebViewJavascriptBridge._handlerCallbackFromJava. Java calls callHandler to send a message to
 * the page, keeping the callback under a generated id until the page replies through
 * handleMessageFromJs. Payloads are Gson-built JSON, escaped with StringUtils.escapeString and
 * placed inside single-quoted script strings. The maps are concurrent because @JavascriptInterface
 * methods run on a WebView background thread, not the UI thread.
 */
package app.webbridge;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.script.JavaScriptHelper;
import app.text.StringUtils;

public class JsBridge {
    /**
     * Static, so ids never repeat across bridge instances in one process; the first id with a null
     * namespace is default_js_cb_1.
     */
    private static AtomicInteger callbackCounter = new AtomicInteger(1);
    /**
     * Callback id to the JsHandler waiting for the page's reply; each entry is removed after it
     * handles its reply.
     */
    private Map pendingCallbacks;
    /**
     * Handler name to JsHandler for calls from the page; registering an existing name replaces the
     * old handler.
     */
    private Map handlers;
    private WebView webView = null;
    private Context context = null;
    private JavaScriptHelper jsExecutor = null;

    public JsBridge(Context context, WebView webView) {
        this.pendingCallbacks = new ConcurrentHashMap();
        this.handlers = new ConcurrentHashMap();
        this.jsExecutor = new JavaScriptHelper();
        this.webView = webView;
        this.context = context;
        webView.addJavascriptInterface(this, "JsBridgeDispatcher");
    }

    public void registerHandler(String handlerName, JsHandler handler) {
        // Null names or handlers are skipped, since ConcurrentHashMap rejects null keys and
        // values.
        if (handlerName != null && handler != null) {
            this.handlers.put(handlerName, handler);
        }
    }

    /**
     * Tied to one callback id. Every send method wraps the payload with that id and an optional
     * type, serializes it, escapes it and runs _handlerCallbackFromJava.
     */
    public class JsResponder {
        private String callbackId;

        public JsResponder(String callbackId) {
            this.callbackId = callbackId;
        }

        public void send(String responseData) {
            // send sets no type field, so the page receives responseData as a plain string.
            Map toDispatch = new HashMap();
            toDispatch.put("callbackId", this.callbackId);
            toDispatch.put("responseData", responseData);
            String jsonString = (new Gson()).toJson(toDispatch).toString();
            String script = String.format("WebViewJavascriptBridge._handlerCallbackFromJava('%s')", StringUtils.escapeString(jsonString));
            JavaScriptHelper jsExecutor = JsBridge.this.jsExecutor;
            JavaScriptHelper.runJavascript(JsBridge.this.context, JsBridge.this.webView, script);
        }

        public void sendMap(Map responseData) {
            Map toDispatch = new HashMap();
            toDispatch.put("callbackId", this.callbackId);
            toDispatch.put("type", "json");
            // The map is serialized on its own first, so the outer JSON carries it as a string
            // that the json type tells the page to parse.
            toDispatch.put("responseData", (new Gson()).toJson(responseData));
            String jsonString = (new Gson()).toJson(toDispatch).toString();
            String script = String.format("WebViewJavascriptBridge._handlerCallbackFromJava('%s')", StringUtils.escapeString(jsonString));
            JavaScriptHelper jsExecutor = JsBridge.this.jsExecutor;
            JavaScriptHelper.runJavascript(JsBridge.this.context, JsBridge.this.webView, script);
        }

        public void sendJson(JSONObject responseData) {
            Map toDispatch = new HashMap();
            toDispatch.put("callbackId", this.callbackId);
            toDispatch.put("type", "json");
            toDispatch.put("responseData", responseData.toString());
            String jsonString = (new Gson()).toJson(toDispatch).toString();
            String script = String.format("WebViewJavascriptBridge._handlerCallbackFromJava('%s')", StringUtils.escapeString(jsonString));
            JavaScriptHelper jsExecutor = JsBridge.this.jsExecutor;
            JavaScriptHelper.runJavascript(JsBridge.this.context, JsBridge.this.webView, script);
        }

        public void sendNull() {
            Map toDispatch = new HashMap();
            toDispatch.put("callbackId", this.callbackId);
            // The null type sends no responseData key at all.
            toDispatch.put("type", "null");
            String jsonString = (new Gson()).toJson(toDispatch).toString();
            String script = String.format("WebViewJavascriptBridge._handlerCallbackFromJava('%s')", StringUtils.escapeString(jsonString));
            JavaScriptHelper jsExecutor = JsBridge.this.jsExecutor;
            JavaScriptHelper.runJavascript(JsBridge.this.context, JsBridge.this.webView, script);
        }
    }

    public void callHandler(String namespace, String handlerName, String data, JsHandler callbackHandler) {

        if (namespace == null) {
            namespace = "default";
        }

        // Example: namespace "chat" with counter value 7 gives chat_js_cb_7.
        String callbackId = namespace + "_js_cb_" + callbackCounter.getAndIncrement();
        Map toDispatch = new HashMap();
        toDispatch.put("handlerName", handlerName);
        toDispatch.put("data", data);
        toDispatch.put("callbackId", callbackId);
        Gson gson = new Gson();
        String escapedJson = StringUtils.escapeString(gson.toJson(toDispatch).toString());
        // With a null callbackHandler nothing is stored, so a later reply for this id is only
        // logged.
        if (callbackHandler != null) {
            this.pendingCallbacks.put(callbackId, callbackHandler);
        }

        // Without the JS bridge loaded, the callback is answered directly with null data.
        String script = String.format("if (window.WebViewJavascriptBridge) {WebViewJavascriptBridge._sendFromJava('%s');} else { JsBridgeDispatcher.handleMessageFromJs('%s', null);}", escapedJson, callbackId);
        JavaScriptHelper.runJavascript(this.context, this.webView, script);
    }

    @JavascriptInterface
    public void handleMessageFromJs(String callbackId, String responseData) {
        Log.d("JsBridgeDispatcher", "handleMessageFromJs - callbackId: " + callbackId + " responseData: " + responseData);
        if (callbackId != null) {
            JsHandler handler = (JsHandler) this.pendingCallbacks.get(callbackId);
            if (handler != null) {
                // The responder reuses the same id. The entry is removed after the handler
                // returns, so a repeat reply for this id is only logged.
                handler.handle(responseData, new JsResponder(callbackId));
                this.pendingCallbacks.remove(callbackId);
            } else {
                Log.d("JsBridgeDispatcher", "No dispatchable for callbackId: " + callbackId);
            }
        }
    }

    @JavascriptInterface
    public void sendMessageFromJs(String handlerName, String data, String callbackId) {
        JsHandler handler = (JsHandler) this.handlers.get(handlerName);
        if (handler != null) {
            handler.handle(data, new JsResponder(callbackId));
        } else {
            Log.e("JsBridgeDispatcher", "No register handler for " + handlerName);
        }
    }


    public interface JsHandler {
        void handle(String data, JsResponder callbackHandler);
    }
}
