/*
 * Extends the library's NFC helper to log each built JSON string and to expose the tag serial as
 * hex and the extra data as Base64. The serial comes either from an intent's tag or from the
 * serial the library holds.
 */
package com.velmerix.tag;

import android.content.Intent;
import android.nfc.NfcAdapter;

import com.cysavio.androidnfchelper.AndroidNFCHelper;

public class NFCHelper extends AndroidNFCHelper {
    protected static final String TAG = "NFCHelper";

    public NFCHelper() {
        super();
    }

    public String buildJsonString() {
        String res = super.buildJsonString();
        Logger.e(TAG, "JSON:" + res);
        return res;
    }

    /**
     * Returns an empty string when the intent has no tag extra; the intent itself must not be
     * null.
     */
    public String getTag(Intent savedIntent) {
        android.nfc.Tag tag = savedIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            return getHexSerial(tag.getId());
        }
        return "";
    }
    public String getTag() {
        return super.getHexSN();
    }


    // Hex string of the serial number, last byte first
    private String getHexSerial(byte[] serialNumber) {
        String hexString = "";
        int length = serialNumber.length - 1;
        // For an id of {0x04, 0xA1, 0x3C} the loop runs i = 2, 1, 0 and builds "3CA104".
        for (int i = length; i >= 0; i--) {
            hexString += String.format("%02X", serialNumber[i]);
        }
        return hexString;
    }

    public String getExtra() {
        return super.getBase64ExtraData();
    }

    /**
     * Uses the library's stored serial, not the reversed id of an intent's tag.
     */
    public String toString() {
        return getTag();
    }
}
