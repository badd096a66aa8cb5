/*
 * Callback that receives each JSON string built by AndroidNFCHelper's process calls.
 */
package com.cysavio.androidnfchelper;

public interface INFCDataListener {

    void onData(String nfcData);
}
