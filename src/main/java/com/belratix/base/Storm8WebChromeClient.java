/*
 * Holds a reference to the main activity passed in; no callbacks are overridden.
 */
package com.belratix.base;

import android.webkit.WebChromeClient;

public class Storm8WebChromeClient extends WebChromeClient {

    private Storm8MainActivity mainActivity;

    public Storm8WebChromeClient(Storm8MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
