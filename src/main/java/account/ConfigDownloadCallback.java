/*
 * Receives the reply to the request DeviceInfoResponseHandler sends and passes it, with that
 * handler's context and device name, to SchemaUpdateUtils.applyStandbyImage.
 */
package account;

import device.HttpRequestTask;

class ConfigDownloadCallback implements HttpRequestTask.FetchCallback {
    final DeviceInfoResponseHandler handler;

    ConfigDownloadCallback(DeviceInfoResponseHandler deviceInfoResponseHandler) {
        handler = deviceInfoResponseHandler;
    }

    @Override
    public void onSuccess(String response) {
        SchemaUpdateUtils.applyStandbyImage(handler.context, response,
                handler.deviceInfo.getName());
    }

    @Override
    public void onFailure() {

    }
}
