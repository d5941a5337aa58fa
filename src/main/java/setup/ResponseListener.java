/*
 * The id-to-method map lets a listener tell which request each response answers.
 */
package setup;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.util.HashMap;

/**
 * Gets the device's answers to the phone's JSON-RPC requests, with the method of each request
 * by its id.
 */
public interface ResponseListener {
    void onResponse(JSONRPC2Response resp, HashMap id2Method);
}
