/*
 * Decodes a response body to text by chaining onto BytesHandler. The callback receives the
 * SessionController and completes the returned future with its string form.
 */
package net.bravavo;

import app.future.JsonResultFuture;
import app.future.ListenableFuture;
import stream.SessionController;
import stream.SessionRequest;

import java.nio.charset.Charset;

public class StringHandler implements ResponseHandler {

    @Override
    public ListenableFuture handle(SessionRequest request) {
        // The charset is read once before chaining, so the callback decodes with the request's
        // declared encoding. A null name passes null to getString, and an unknown name makes
        // Charset.forName throw inside the callback.
        final String charset = request.charset();
        return (ListenableFuture) new BytesHandler()
                .handle(request)
                .addCallback(new JsonResultFuture() {
                    @Override
                    protected void handleResult(Object in) {
                        decodeText((SessionController) in);
                    }

                    protected void decodeText(SessionController controller) {
                        setResult(controller.getString(charset != null ? Charset.forName(charset) : null));
                    }
                });
    }

}
