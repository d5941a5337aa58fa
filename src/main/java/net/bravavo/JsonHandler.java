/*
 * Parses a response body into a JSONObject by chaining onto StringHandler. The decoded-text future
 * feeds a callback that builds the object and completes the returned future with it.
 */
package net.bravavo;

import app.future.JsonResultFuture;
import app.future.ListenableFuture;
import stream.SessionRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHandler implements ResponseHandler {

    @Override
    public ListenableFuture handle(SessionRequest request) {
        return (ListenableFuture) new StringHandler()
                .handle(request)
                .addCallback(new JsonResultFuture() {
                    @Override
                    protected void handleResult(Object in) throws JSONException {
                        // Malformed text makes the JSONObject constructor throw JSONException,
                        // which leaves handleResult.
                        parseJson((String) in);
                    }

                    protected void parseJson(String s) throws JSONException {
                        setResult(new JSONObject(s));
                    }
                });
    }

}
