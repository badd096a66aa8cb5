package com.cysavio.androidnfchelper;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidNFCHelper
{

    private static final String TAG = "GRUPOPIENFC";
    private static final String RELEASE_CODE = "2.0";

    /**
     * Static, so setDebugMode affects every instance. It gates diagnostic logs and the
     * helper_version JSON field, while a few failures are logged regardless.
     */
    private static boolean DEBUG_MODE = false;

    /**
     * Sent as the request_type JSON field so the listener can tell which process call produced it:
     * 1 read, 2 write, 3 reset, 4 extra read, 5 extra write.
     */
    private static final int REQUEST_TYPE_READ  = 1;
    private static final int REQUEST_TYPE_WRITE = 2;
    private static final int REQUEST_TYPE_RESET = 3;

    private static final int REQUEST_TYPE_READ_EXTRA = 4;
    private static final int REQUEST_TYPE_WRITE_EXTRA = 5;

    /**
     * Results of the write and reset methods. RESET_ERROR_NO_CONNECTION is returned only by
     * resetTagWithResult, when no connected tag handle exists.
     */
    public static final int WRITE_ERROR_SUCCESS = 0;
    public static final int WRITE_ERROR_ON_AUTHENTICATION = 1;
    public static final int WRITE_ERROR_IO_EXCEPTION = 2;
    public static final int WRITE_ERROR_NAK = 10;

    public static final int RESET_ERROR_NO_CONNECTION = 4;

    /**
     * Each flag is a separate bit so callers can OR them into the eventFlags passed to
     * processTagExtraWrite, e.g. HAS_TICKET | HAS_MINIMUM_CONSUMPTION = 3; DO_NOT_CHANGE_FLAGS is
     * bit 31. This class only forwards the value as event_flags and tests no bit.
     */
    public static final long NFC_EVENT_FLAG_HAS_TICKET = 1L;
    public static final long NFC_EVENT_FLAG_HAS_MINIMUM_CONSUMPTION = 2L;
    public static final long NFC_EVENT_FLAG_RESERVED_1 = 4L;
    public static final long NFC_EVENT_FLAG_RESERVED_2 = 8L;
    public static final long NFC_EVENT_FLAG_RESERVED_3 = 16L;
    public static final long NFC_EVENT_FLAG_RESERVED_4 = 32L;
    public static final long NFC_EVENT_FLAG_DO_NOT_CHANGE_FLAGS = 2147483648L;

    /**
     * Filled together by loadDataFromTag from a 128-byte read of pages 8 to 39. tagData gets bytes
     * 0-79 (pages 8-27), tagDomainUUID bytes 80-111 (pages 28-35) and tagExtraData bytes 112-127
     * (pages 36-39), so the three sizes must keep adding up to 128.
     */
    private byte[] tagData = new byte[80];
    private byte[] tagDomainUUID = new byte[32];
    private byte[] tagExtraData = new byte[16];

    /**
     * Id of the last tag passed to verifytag; it is null until the first call, so getHexSN must
     * not run before one.
     */
    private byte tagSN[];
    /**
     * Set by verifytag. loadDataFromTag(true) leaves it connected so the following write or reset
     * call can send commands without reconnecting.
     */
    private NfcA mNfca;
    private INFCDataListener nfcDataListener;
    
    /**
     * True only after a complete read. Read requests skip the tag I/O while it holds, and every
     * read, write and reset clears it first.
     */
    private boolean hasCachedData = false;

    private int mLastError;

    static {
        // The native library must be loaded before nativeTagAuthentication is called, so it is
        // loaded once when the class is first used.
        System.loadLibrary("native-nfc");
        String helperVersion = getHelperVersion();
        String releaseCode = getReleaseCode();
        Log.i(TAG, String.format("Android NFC Helper version %s / release code %s is starting up...", helperVersion, releaseCode));
    }

    public void setNfcDataListener(INFCDataListener nfcDataListener) {
        this.nfcDataListener = nfcDataListener;
    }

    /**
     * Accepts a tag only if its tech list names both MifareUltralight and NfcA and the NfcA handle
     * can transceive at least 16 bytes, the size of one read response in loadDataFromTag. On
     * success mNfca and tagSN refer to this tag for the calls that follow.
     */
    private boolean verifytag(Tag tag) {
        if (tag == null) return false;
        // A different tag drops the data cached from the previous one. tagSN is updated even when
        // verification fails afterwards.
        if (!Arrays.equals(tag.getId(), tagSN)) hasCachedData = false;
        tagSN = tag.getId();
        boolean hasMifareUltralightSupport = false;
        // Cleared so a tag without NfcA cannot leave the previous tag's handle in place.
        mNfca = null;
        String[] techList = tag.getTechList();
        for (String tech: techList) {
            if (tech.equals(MifareUltralight.class.getName())) {
                hasMifareUltralightSupport = true;
            } else if (tech.equals(NfcA.class.getName())) {
                mNfca = NfcA.get(tag);
                // Checked as soon as NfcA is found, so a short limit rejects the tag even if
                // MifareUltralight appears later in the list.
                if (mNfca.getMaxTransceiveLength() < 16) {
                    if (DEBUG_MODE) Log.e(TAG,"Buffer needs to have 16 bytes of minimum size");
                    return false;
                }
            }
        }
        if ((!hasMifareUltralightSupport) || (mNfca == null)) {
            if (DEBUG_MODE) Log.e(TAG,"Invalid tag");
            return false;
        }
        return true;
    }

    private void setCommonElements(JSONObject jobj, int request_type) throws JSONException {
        setCommonElements(jobj, request_type, false);
    }

    /**
     * Fills the fields every request shares. isExtraDataRequest chooses extra_data (32 bytes:
     * pages 8-11 plus 36-39) instead of card_data (80 bytes). Both come from the buffers, so the
     * tag must already be loaded.
     */
    private void setCommonElements(JSONObject jobj, int request_type, boolean isExtraDataRequest) throws JSONException {
        jobj.put("request_type", request_type);
        jobj.put("release_code", RELEASE_CODE);
        if (DEBUG_MODE) {
            jobj.put("helper_version", getHelperVersion());
        }
        jobj.put("serial_number", getHexSN());
        if (isExtraDataRequest) {
        	jobj.put("extra_data", getBase64ExtraData());
        } else {
        	jobj.put("card_data", getBase64Data());
        }
    }

    /**
     * Copies each entry as a string value. JSONObject.put replaces a key already present, so a
     * caller key such as card_data overrides the common field.
     */
    private void addExtraElements(JSONObject jobj, Map<String,String> extraElements) throws JSONException {
        for (String key : extraElements.keySet()) {
            jobj.put(key, extraElements.get(key));
        }
    }

    /**
     * Copies values with their JSON types kept; as with addExtraElements, matching keys are
     * replaced.
     */
    private void addExtraJsonObject(JSONObject jobj, JSONObject extraObject) throws JSONException {
        Iterator<String> iter = extraObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = extraObject.get(key);
            jobj.put(key, value);
        }
    }

    public boolean processTagRead(Tag tag) {

        return processTagRead(tag,null, null);

    }

    public boolean processTagRead (Tag tag, Map<String,String> extraElements) {

        return processTagRead(tag, extraElements, null);

    }

    public boolean processTagRead (Tag tag, JSONObject extraObject) {

        return processTagRead(tag, null, extraObject);

    }

    /**
     * Read path: verify the tag, load it unless this same tag is cached, then send a
     * REQUEST_TYPE_READ JSON to the listener. The connection is closed after the load, so no write
     * is expected to follow.
     */
    public boolean processTagRead (Tag tag, Map<String,String> extraElements, JSONObject extraObject) {

        // Verify they entered an actual and compatible tag.
        if (!verifytag(tag)) {
            // Nothing to do...
            return false;
        }
        // Now open the tag and read it.
        if ((!hasCachedData) && (!loadDataFromTag())) {
            Log.e(TAG, "Failed to read tag");
            return false;
        }
        
        try {
            // Building the json object...
            JSONObject jobj = new JSONObject();
            setCommonElements(jobj, REQUEST_TYPE_READ);
            // Map entries are added before extraObject, so where both hold a key the extraObject
            // value is the one sent.
            if ((extraElements != null) && (!extraElements.isEmpty())) {
                addExtraElements(jobj, extraElements);
            }
            if ((extraObject != null) && (extraObject.length() > 0)) {
                addExtraJsonObject(jobj, extraObject);
            }
            String inputString = jobj.toString();

            nfcDataListener.onData(inputString);
        } catch (Exception e) {
            // TODO: handle exception
        }
        // True means the tag was verified and read. An exception while building the JSON or
        // calling the listener, including a null listener, is caught above and does not change the
        // result.
        return true;

    }

    public boolean processTagExtraRead(Tag tag) {

        return processTagExtraRead(tag,null, null);

    }

    public boolean processTagExtraRead (Tag tag, Map<String,String> extraElements) {

        return processTagExtraRead(tag, extraElements, null);

    }

    public boolean processTagExtraRead (Tag tag, JSONObject extraObject) {

        return processTagExtraRead(tag, null, extraObject);

    }

    /**
     * Same flow as processTagRead, but the JSON carries extra_data in place of card_data and
     * request_type 4.
     */
    public boolean processTagExtraRead (Tag tag, Map<String,String> extraElements, JSONObject extraObject) {

        // Verify they entered an actual and compatible tag.
        if (!verifytag(tag)) {
            // Nothing to do...
            return false;
        }
        // Now open the tag and read it.
        if ((!hasCachedData) && (!loadDataFromTag())) {
            Log.e(TAG, "Failed to read tag");
            return false;
        }
        
        try {
            // Building the json object...
            JSONObject jobj = new JSONObject();
            setCommonElements(jobj, REQUEST_TYPE_READ_EXTRA, true);
            if ((extraElements != null) && (!extraElements.isEmpty())) {
                addExtraElements(jobj, extraElements);
            }
            if ((extraObject != null) && (extraObject.length() > 0)) {
                addExtraJsonObject(jobj, extraObject);
            }
            String inputString = jobj.toString();

            nfcDataListener.onData(inputString);
        } catch (Exception e) {
            // TODO: handle exception
        }
        return true;

    }

    public boolean processTagWrite(Tag tag, long newBalance, long expirationDate) {

        return processTagWrite(tag,newBalance,expirationDate,null, null);

    }

    public boolean processTagWrite(Tag tag, long newBalance, long expirationDate, Map<String,String> extraElements) {

        return processTagWrite(tag, newBalance, expirationDate, extraElements, null);

    }

    public boolean processTagWrite(Tag tag, long newBalance, long expirationDate, JSONObject extraObject) {

        return processTagWrite(tag, newBalance, expirationDate, null, extraObject);

    }

    /**
     * Always rereads the tag, ignoring the cache, and keeps the connection open so
     * writeNewDataIntoTagWithResult can follow on this instance. The listener gets the current
     * card data plus the requested new_balance and expiration_date; nothing is written to the tag
     * here.
     */
    public boolean processTagWrite(Tag tag, long newBalance, long expirationDate, Map<String,String> extraElements, JSONObject extraObject) {

        // Verify they entered an actual and compatible tag.
        if (!verifytag(tag)) {
            // Nothing to do...
            return false;
        }
        // Now open the tag and read it.
        if (!loadDataFromTag(true)) {
            Log.e(TAG, "Failed to read tag");
            return false;
        }

        try {
            // Building the json object...
            JSONObject jobj = new JSONObject();
            setCommonElements(jobj, REQUEST_TYPE_WRITE);
            // Both values are forwarded as JSON numbers without any range check.
            jobj.put("expiration_date", expirationDate);
            jobj.put("new_balance", newBalance);
            if ((extraElements != null) && (!extraElements.isEmpty())) {
                addExtraElements(jobj, extraElements);
            }
            if ((extraObject != null) && (extraObject.length() > 0)) {
                addExtraJsonObject(jobj, extraObject);
            }
            String inputString = jobj.toString();

            nfcDataListener.onData(inputString);
        } catch (Exception e) {
            // TODO: handle exception
        }
        return true;

    }

    public boolean processTagExtraWrite(Tag tag, long lastChargeDateTime, long eventFlags, long ticketExpDate) {

        return processTagExtraWrite(tag, lastChargeDateTime, eventFlags, ticketExpDate, null, null);

    }

    public boolean processTagExtraWrite(Tag tag, long lastChargeDateTime, long eventFlags, long ticketExpDate, Map<String,String> extraElements) {

        return processTagExtraWrite(tag, lastChargeDateTime, eventFlags, ticketExpDate, extraElements, null);

    }

    public boolean processTagExtraWrite(Tag tag, long lastChargeDateTime, long eventFlags, long ticketExpDate, JSONObject extraObject) {

        return processTagExtraWrite(tag, lastChargeDateTime, eventFlags, ticketExpDate, null, extraObject);

    }

    /**
     * Like processTagWrite but for the extra pages. It sends request_type 5 with extra_data and
     * the three event values, leaving the connection open for writeNewExtraDataIntoTagWithResult.
     */
    public boolean processTagExtraWrite(Tag tag, long lastChargeDateTime, long eventFlags, long ticketExpDate, Map<String,String> extraElements, JSONObject extraObject) {

        // Verify they entered an actual and compatible tag.
        if (!verifytag(tag)) {
            // Nothing to do...
            return false;
        }
        // Now open the tag and read it.
        if (!loadDataFromTag(true)) {
            Log.e(TAG, "Failed to read tag");
            return false;
        }

        try {
            // Building the json object...
            JSONObject jobj = new JSONObject();
            setCommonElements(jobj, REQUEST_TYPE_WRITE_EXTRA, true);
            jobj.put("last_charge_date", lastChargeDateTime);
            jobj.put("event_flags", eventFlags);
            jobj.put("ticket_date", ticketExpDate);
            if ((extraElements != null) && (!extraElements.isEmpty())) {
                addExtraElements(jobj, extraElements);
            }
            if ((extraObject != null) && (extraObject.length() > 0)) {
                addExtraJsonObject(jobj, extraObject);
            }
            String inputString = jobj.toString();

            nfcDataListener.onData(inputString);
        } catch (Exception e) {
            // TODO: handle exception
        }
        return true;

    }

    public boolean processTagReset(Tag tag) {

        return processTagReset(tag,null, null);

    }

    public boolean processTagReset (Tag tag, Map<String,String> extraElements) {

        return processTagReset(tag, extraElements, null);

    }

    public boolean processTagReset (Tag tag, JSONObject extraObject) {

        return processTagReset(tag, null, extraObject);

    }

    /**
     * Rereads the tag with the connection kept open, which resetTagWithResult requires, and sends
     * the current card data with request_type 3.
     */
    public boolean processTagReset (Tag tag, Map<String,String> extraElements, JSONObject extraObject) {

        // Verify they entered an actual and compatible tag.
        if (!verifytag(tag)) {
            // Nothing to do...
            return false;
        }
        // Now open the tag and read it.
        if (!loadDataFromTag(true)) {
            Log.e(TAG, "Failed to read tag");
            return false;
        }

        try {
            // Building the json object...
            JSONObject jobj = new JSONObject();
            setCommonElements(jobj, REQUEST_TYPE_RESET);
            if ((extraElements != null) && (!extraElements.isEmpty())) {
                addExtraElements(jobj, extraElements);
            }
            if ((extraObject != null) && (extraObject.length() > 0)) {
                addExtraJsonObject(jobj, extraObject);
            }
            String inputString = jobj.toString();

            nfcDataListener.onData(inputString);
        } catch (Exception e) {
            // TODO: handle exception
        }
        return true;

    }

    private boolean loadDataFromTag() {
    	return loadDataFromTag(false);
    }
    
    /**
     * Reads pages 8 to 39 into the three buffers. With keepConnectionAlive false the connection is
     * closed on return; with true a successful read leaves it open for a later write or reset.
     */
    private boolean loadDataFromTag(boolean keepConnectionAlive) {

        // Two-byte command whose second byte is the starting page; each response must hold at
        // least 16 bytes, four 4-byte pages.
        byte[] apdu = new byte[]{0x30, 0x00};
        byte[] rsp = new byte[128];

        // Reset card data; nothing is cached until the pages are read again.
        hasCachedData = false;
        // Only tagData is zeroed; tagDomainUUID and tagExtraData keep their old contents until a
        // read succeeds.
        for (int i = 0; i < 80; i++) tagData[i] = 0;

        // Just in case
        try {
            // If connect or any page read fails, the method returns false; a failed page read
            // closes the connection first.
            mNfca.connect();
        } catch (IOException ex) {
            if (DEBUG_MODE) Log.e(TAG, "Error opening tag: " + ex.getMessage());
            return false;
        }

        int buffer_index = 0;
        // Start pages are 8, 12, ... 36, so eight reads of 16 bytes fill all 128 bytes of rsp. A
        // byte counter suffices since the last value is 36.
        for (byte i = 8; i < 40; i+=4) {
            byte []tmp;
            apdu[1] = i;
            try {
                tmp = mNfca.transceive(apdu);
            } catch (IOException ex) {
                if (DEBUG_MODE) Log.e(TAG, "IOException reading NFC tag: " + ex.getMessage());
                try {
                    mNfca.close();
                } catch (Exception e) {}
                return false;
            }
            // A response shorter than 16 bytes aborts the whole read; longer responses are cut to
            // their first 16 bytes by the copy below.
            if (tmp.length < 16) {
                if (DEBUG_MODE) {
                    Log.e(TAG, "Error reading data. Only " + tmp.length + " bytes were read");
                    Log.e(TAG, "Failed to execute APDU command: " + Utils.bytesToHex(apdu));
                }
                try {
                    mNfca.close();
                } catch (Exception e) {}
                return false;
            }
            System.arraycopy(tmp, 0, rsp, buffer_index, 16);
            buffer_index += 16;
        }
        // Split offsets follow the field sizes: 80 + 32 + 16 = 128.
        System.arraycopy(rsp, 0, tagData, 0, 80);
        System.arraycopy(rsp, 80, tagDomainUUID, 0, 32);
        System.arraycopy(rsp, 112, tagExtraData, 0, 16);

        // Later read requests of the same tag reuse the buffers instead of reading it again, until
        // a different tag is presented or the card is written or reset.
        hasCachedData = true;
        
        if (keepConnectionAlive) {
        	return true;
        }

        // Now close it.
        try {
            mNfca.close();
        } catch (IOException ex) {
            if (DEBUG_MODE) Log.e(TAG,"Error closing tag: " + ex.getMessage());
            // hasCachedData is already true here, so a failed close reports false while the data
            // stays cached.
            return false;
        }
        return true;
    }

    /**
     * Collapses the result code to a boolean: true only for WRITE_ERROR_SUCCESS.
     */
    public boolean writeNewDataIntoTag(String b64Buffer, String password) {
        int result = writeNewDataIntoTagWithResult(b64Buffer, password);
        if (result == WRITE_ERROR_SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * Writes 80 bytes to pages 8 to 27, four bytes per command, over the connection left open by
     * processTagWrite, since it does not connect itself. Authentication through the native method
     * must succeed first. Every return after authentication closes the connection.
     */
    public int writeNewDataIntoTagWithResult(String b64Buffer, String password) {
        byte[] apdu = new byte[]{(byte)0xA2, 0x00, 0x00, 0x00, 0x00, 0x00};

        if (!doAuthentication(password)) {
            Log.e(TAG, "Failed to perform authentication");
            return WRITE_ERROR_ON_AUTHENTICATION;
        }

        // The new data is written from its own buffer, and the cache is dropped so the next read
        // loads what the tag holds.
        hasCachedData = false;
        // The flags match getBase64Data, so a card_data string from the JSON decodes back to the
        // same 80 bytes. Invalid base64 throws from this line, outside the try below, and reaches
        // the caller.
        byte[] newData = Base64.decode(b64Buffer, Base64.URL_SAFE + Base64.NO_WRAP);
        int buffer_index = 0;
        // 20 pages of 4 bytes: page 8 takes newData[0..3], page 27 takes newData[76..79]; bytes
        // past 80 are ignored, and fewer than 80 make the copy throw, reported as
        // WRITE_ERROR_IO_EXCEPTION.
        for (byte i = 8; i < 28; i++) {
            apdu[1] = i;
            try {
                System.arraycopy(newData, buffer_index, apdu, 2, 4);
                buffer_index += 4;
                byte[] rsp = mNfca.transceive(apdu);
                // A first response byte other than 10 counts as a refusal and stops at that page,
                // so earlier pages stay written. An empty response throws and is reported as
                // WRITE_ERROR_IO_EXCEPTION.
                if (rsp[0] != 10) {
                    try {
                        mNfca.close();
                    } catch (Exception e) {}
                    if (DEBUG_MODE) {
                        Log.e(TAG, "Failed to execute APDU command: " + Utils.bytesToHex(apdu));
                    }
                    return WRITE_ERROR_NAK;
                }
            } catch (java.lang.Exception e) {
                if (DEBUG_MODE) {
                    Log.e(TAG, "I/O exception writing tag: " + e.getMessage());
                }
                e.printStackTrace();
                try {
                    mNfca.close();
                } catch (Exception e2) {}
                return WRITE_ERROR_IO_EXCEPTION;
            }
        }
        try {
            mNfca.close();
        } catch (Exception e) {}
        return WRITE_ERROR_SUCCESS;
    }

    /**
     * Writes the first 16 decoded bytes to pages 36 to 39, the area loaded into tagExtraData.
     * Authentication, refusal and close handling are the same as in writeNewDataIntoTagWithResult.
     */
    public int writeNewExtraDataIntoTagWithResult(String b64ExtraBuffer, String password) {
        byte[] apdu = new byte[]{(byte)0xA2, 0x00, 0x00, 0x00, 0x00, 0x00};

        if (!doAuthentication(password)) {
            Log.e(TAG, "Failed to perform authentication");
            return WRITE_ERROR_ON_AUTHENTICATION;
        }

        // The base64 input is decoded with the same URL-safe, no-wrap flags that
        // getBase64ExtraData uses to encode. As with the card data, the cache is dropped.
        hasCachedData = false;
        byte[] newExtraData = Base64.decode(b64ExtraBuffer, Base64.URL_SAFE + Base64.NO_WRAP);

        int buffer_index = 0;
        // Writes only pages 36 to 39. A decoded extra buffer under 16 bytes throws in arraycopy,
        // which is reported as WRITE_ERROR_IO_EXCEPTION.
        for (byte i = 36; i < 40; i++) {
            apdu[1] = i;
            try {
                System.arraycopy(newExtraData, buffer_index, apdu, 2, 4);
                buffer_index += 4;
                byte[] rsp = mNfca.transceive(apdu);
                if (rsp[0] != 10) {
                    try {
                        mNfca.close();
                    } catch (Exception e) {}
                    if (DEBUG_MODE) {
                        Log.e(TAG, "Failed to execute APDU command: " + Utils.bytesToHex(apdu));
                    }
                    return WRITE_ERROR_NAK;
                }
            } catch (java.lang.Exception e) {
                if (DEBUG_MODE) {
                    Log.e(TAG, "I/O exception writing tag: " + e.getMessage());
                }
                e.printStackTrace();
                try {
                    mNfca.close();
                } catch (Exception e2) {}
                return WRITE_ERROR_IO_EXCEPTION;
            }
        }
        try {
            mNfca.close();
        } catch (Exception e) {}
        return WRITE_ERROR_SUCCESS;
    }

    /**
     * Unlike the write methods, it checks for a connected handle first, so it must follow
     * processTagReset or another call that kept the tag connected. After authentication it sends
     * two setup writes, then zeroes pages 8 to 39, stopping at the first refusal.
     */
    public int resetTagWithResult(String password) {
        final byte[] apduInitialResetSetup = new byte[]{(byte) 0xA2, 0x2A, 0x30, 0x00, 0x00, 0x00};
        final byte[] apduFinalResetSetup = new byte[]{(byte) 0xA2, 0x2B, 0x00, 0x00, 0x00, 0x00};
        final byte[] apduClearTagMemory = new byte[]{(byte) 0xA2, 0x00, 0x00, 0x00, 0x00, 0x00};

        if ((mNfca == null) || (!mNfca.isConnected())) {
            return RESET_ERROR_NO_CONNECTION;
        }

        if (!doAuthentication(password)) {
            Log.e(TAG, "Failed to perform authentication");
            return WRITE_ERROR_ON_AUTHENTICATION;
        }
        // The card is about to be cleared, so the cached data is dropped.
        hasCachedData = false;

        try {

            // Sending initial reset setup
            byte[] rsp = mNfca.transceive(apduInitialResetSetup);
            if (rsp[0] != 10) {
                try {
                    mNfca.close();
                } catch (Exception e) {}
                if (DEBUG_MODE) {
                    Log.e(TAG, "Failed to execute APDU command: " + Utils.bytesToHex(apduInitialResetSetup));
                }
                return WRITE_ERROR_NAK;
            }
            rsp = mNfca.transceive(apduFinalResetSetup);
            if (rsp[0] != 10) {
                try {
                    mNfca.close();
                } catch (Exception e) {}
                if (DEBUG_MODE) {
                    Log.e(TAG, "Failed to execute APDU command: " + Utils.bytesToHex(apduFinalResetSetup));
                }
                return WRITE_ERROR_NAK;
            }

            // Clearing Tag Memory Pages...
            for (byte i = 8; i < 40; i++) {
                // Zeroes 32 pages, the same 128-byte range loadDataFromTag reads.
                apduClearTagMemory[1] = i;
                rsp = mNfca.transceive(apduClearTagMemory);
                if (rsp[0] != 10) {
                    try {
                        mNfca.close();
                    } catch (Exception e) {
                    }
                    if (DEBUG_MODE) {
                        Log.e(TAG, "Failed to execute APDU command: " + Utils.bytesToHex(apduClearTagMemory));
                    }
                    return WRITE_ERROR_NAK;
                }
            }

        } catch (IOException e) {
            if (DEBUG_MODE) {
                Log.e(TAG, "I/O exception writing tag: " + e.getMessage());
            }
            e.printStackTrace();
            try {
                mNfca.close();
            } catch (Exception e2) {}
            return WRITE_ERROR_IO_EXCEPTION;
        }

        try {
            mNfca.close();
        } catch (Exception e) {}

        return WRITE_ERROR_SUCCESS;

    }

    /**
     * Raw passthrough on the current handle without connecting. Any exception, including a null
     * mNfca before any tag is verified, becomes the single byte 0x7F instead of being thrown.
     */
    public byte[] transcieve(byte[] apdu) {
        try {
            return mNfca.transceive(apdu);
        } catch (Exception e) {
            if (DEBUG_MODE) {
                Log.e(TAG, "Failed to execute APDU command: " + Utils.bytesToHex(apdu));
            }
            return new byte[]{0x7F};
        }
    }

    /**
     * Delegates to the native library with the current handle; any non-zero return counts as
     * success.
     */
    private boolean doAuthentication(String password) {
        int authRes = nativeTagAuthentication(mNfca, password);
        return (authRes != 0);
    }

    protected String buildJsonString() {
        return getJSonObject().toString();
    }

    /**
     * Builds a read payload with request_type 1, serial number and card data only, without
     * release_code or caller fields. Errors are logged and the partly filled object is returned.
     */
    protected JSONObject getJSonObject() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("request_type", 1);
            jobj.put("serial_number", getHexSN());
            jobj.put("card_data", getBase64Data());
        } catch (Exception ex) {
            if (DEBUG_MODE) {
                Log.e(TAG,"JSON OBJECT ERROR: " + ex.getMessage());
            }
            ex.printStackTrace();
        }
        return jobj;
    }

    /**
     * Formats the id bytes in reverse order as uppercase hex, e.g. id {0x04, 0xA1, 0x3B} gives
     * "3BA104".
     */
    protected String getHexSN() {
        String retVal = "";
        for (int i = tagSN.length-1; i >= 0; i--)
        {
            retVal += String.format("%02X", tagSN[i]);
        }
        return retVal;
    }

    /**
     * 80 bytes encode to 108 URL-safe characters ending in one '=', since padding is kept.
     */
    protected String getBase64Data() {
        return Base64.encodeToString(tagData, Base64.URL_SAFE + Base64.NO_WRAP);
    }

    /**
     * Combines pages 8-11 (first 16 bytes of tagData) with pages 36-39 into 32 bytes, which encode
     * to 44 characters.
     */
    protected String getBase64ExtraData() {
    	byte[] fullData = new byte[32];
    	System.arraycopy(tagData, 0, fullData, 0, 16);
    	System.arraycopy(tagExtraData, 0, fullData, 16, 16);
        return Base64.encodeToString(fullData, Base64.URL_SAFE + Base64.NO_WRAP);
    }

    /**
     * Decodes the bytes read from pages 28-35 as text with the platform charset and inserts dashes
     * after characters 8, 12, 16 and 20. For example, "0123456789abcdef0123456789abcdef" becomes
     * "01234567-89ab-cdef-0123-456789abcdef", and fewer than 32 decoded characters yield an empty
     * string.
     */
    public String getTagDomainUUID() {
        String strUUIDValue = new String(tagDomainUUID);
        if (("".equals(strUUIDValue)) || (strUUIDValue.length() < 32)) {
            return "";
        }

        String strBeautifiedUUID = strUUIDValue.substring(0,8)+"-"+strUUIDValue.substring(8,12)+"-"+strUUIDValue.substring(12,16)+"-"+strUUIDValue.substring(16,20)+"-"+strUUIDValue.substring(20);

        return strBeautifiedUUID;
    }

    /**
     * Implemented in the native-nfc library loaded by the static block; doAuthentication treats a
     * non-zero result as success.
     */
    public native int nativeTagAuthentication(NfcA mNfca, String password);

    public static void setDebugMode(boolean debug_mode) {
        DEBUG_MODE = debug_mode;
    }

    /**
     * Fixed string that, unlike RELEASE_CODE, goes into the JSON only in debug mode.
     */
    public static String getHelperVersion() {
        return "2020.0.19118";
    }

    public static String getReleaseCode() {
        return RELEASE_CODE;
    }

}
