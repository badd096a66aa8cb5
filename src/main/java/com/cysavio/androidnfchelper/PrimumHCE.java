/*
 * Holds one 7-byte card serial number in static state shared by all callers, starting from
 * DEFAULT_SN, and lets callers replace or read it as bytes or as reversed hex text.
 */
package com.cysavio.androidnfchelper;

public class PrimumHCE {

    private static final byte[] DEFAULT_SN = {0x04,0x01,0x02,0x03,0x04,0x05,(byte)0x8F};
    private static final int SN_LENGTH = DEFAULT_SN.length;

    private static byte[] mCardSN = new byte[SN_LENGTH];

    public static final int CARD_ERROR_SUCCESS = 0;
    public static final int CARD_ERROR_INVALID_SN_SIZE = 1;
    public static final int CARD_ERROR_INVALID_SERIAL_NUMBER = 2;

    static {
        System.arraycopy(DEFAULT_SN, 0, mCardSN, 0, SN_LENGTH);
    }

    /**
     * Length is checked before the first byte, so a wrong-sized array, empty included, never
     * reaches inputSN[0].
     */
    public static int setCardSN(byte[] inputSN) {
        int inputSNLength = inputSN.length;
        if (inputSNLength != SN_LENGTH) {
            return CARD_ERROR_INVALID_SN_SIZE;
        }
        if (inputSN[0] != 0x04) {
            return CARD_ERROR_INVALID_SERIAL_NUMBER;
        }
        System.arraycopy(inputSN, 0, mCardSN, 0, inputSNLength);
        return CARD_ERROR_SUCCESS;
    }

    /**
     * Text is hex with byte 0 last, the order getCardSNHexString produces: "8F050403020104" gives
     * {0x04, 0x01, 0x02, 0x03, 0x04, 0x05, 0x8F}. A non-hex pair returns
     * CARD_ERROR_INVALID_SERIAL_NUMBER and leaves the stored serial unchanged.
     */
    public static int setCardSN(String inputSNString) {
        int inputSNLength = inputSNString.length() / 2;
        if (inputSNLength != SN_LENGTH) {
            return CARD_ERROR_INVALID_SN_SIZE;
        }
        if (!inputSNString.endsWith("04")) {
            return CARD_ERROR_INVALID_SERIAL_NUMBER;
        }
        byte[] inputSN = new byte[inputSNLength];
        for (int i = 0; i < inputSNLength; i++) {
            int stringIndexFrom = i*2;
            int stringIndexTo = stringIndexFrom + 2;
            try {
                inputSN[inputSNLength-i-1] = (byte) Integer.parseInt(inputSNString.substring(stringIndexFrom, stringIndexTo), 16);
            } catch (Exception ex) {
                return CARD_ERROR_INVALID_SERIAL_NUMBER;
            }
        }
        return setCardSN(inputSN);
    }

    /**
     * Returns the stored array itself, so writes to it change the serial without the setCardSN
     * checks.
     */
    public static byte[] getCardSNBytes() {
        return mCardSN;
    }

    public static String getCardSNHexString() {
        String retVal = "";
        for (int i = SN_LENGTH-1; i >= 0; i--)
        {
            retVal += String.format("%02X", mCardSN[i]);
        }
        return retVal;
    }
}
