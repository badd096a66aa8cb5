/*
 * Android host card emulation service that answers each command APDU from an NFC reader by passing
 * it, together with the card serial bytes from PrimumHCE, to a native function and returning that
 * function's reply.
 */
package com.cysavio.androidnfchelper;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

public class PrimumHostApduService extends HostApduService {

    private static final String TAG = "PrimumHCE";

    public PrimumHostApduService(){
        super();
    }

    static {
        // The static initializer loads the native library before any instance exists, so
        // nativeApduCommandExecute is bound when the first APDU arrives.
        System.loadLibrary("native-nfc");
    }

    private static final byte[] apduResponseInternalError = new byte[] { (byte) 0x6F, (byte) 0x00 };

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG,"SERVICE HAS STARTED");
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {

        byte[] apduResponse = nativeApduCommandExecute(PrimumHCE.getCardSNBytes(), commandApdu, commandApdu.length);
        // A null native result is replaced by the fixed two-byte error reply, so the reader always
        // gets a response.
        return apduResponse == null ? apduResponseInternalError : apduResponse;

    }

    @Override
    public void onDeactivated(int reason) {
        Log.i(TAG,"HCE DEACTIVATED");
    }

    private native byte[] nativeApduCommandExecute(byte[] cardSNData, byte[] commandApdu, int commandApduLength);
}
