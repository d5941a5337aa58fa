/*
 * Contract for turning a session request into a future for its result.
 */
package net.bravavo;

import app.future.ListenableFuture;
import stream.SessionRequest;

public interface ResponseHandler {

    ListenableFuture handle(SessionRequest request);

}
