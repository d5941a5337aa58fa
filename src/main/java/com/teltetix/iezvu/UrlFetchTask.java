package com.teltetix.iezvu;

import device.HttpRequestTask;

/**
 * The older remote's name for the app's fetch of a page (its body to the callback, or failure).
 */
class UrlFetchTask extends HttpRequestTask {
}
