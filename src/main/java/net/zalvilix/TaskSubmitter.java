/*
 * Contract for submitting a request and getting a Future for it.
 */
package net.zalvilix;

import java.util.concurrent.Future;

import request.Request;

public interface TaskSubmitter {

    Future submit(Request request);

}
