/*
 * Callback that receives the result of an asynchronous HTTP request.
 */
package app.network;

public interface HttpCallback {
    void onResponse(HttpResponse2 response);
}
