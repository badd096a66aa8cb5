/*
 * Checks the serial held by PrimumHCE, a static store that setCardSN fills and that
 * PrimumHostApduService answers from once Robolectric has started it. The serial is therefore set
 * before the service is queried.
 */
package com.cysavio.androidnfchelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The emulated card: its serial, and the service's answers to a reader. */
@RunWith(RobolectricTestRunner.class)
public class PrimumHostApduServiceTest {

    private static final byte[] SN = {0x04, 0x01, 0x02, 0x03, 0x04, 0x05, (byte) 0x8F};

    @Test
    public void serviceAnswersSelectAndGetDataForTheHeldSerial() {
        // The hex string is the serial in reverse byte order: "8F050403020104" holds bytes 04 01
        // 02 03 04 05 8F, which GET DATA returns followed by status 90 00.
        assertEquals(PrimumHCE.CARD_ERROR_SUCCESS, PrimumHCE.setCardSN("8F050403020104"));
        PrimumHostApduService service = Robolectric.setupService(PrimumHostApduService.class);

        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xF0, 0x50, 0x52, 0x49, 0x4D, 0x55, 0x4D, 0x00};
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, service.processCommandApdu(select, null));
        assertArrayEquals(new byte[]{0x04, 0x01, 0x02, 0x03, 0x04, 0x05, (byte) 0x8F, (byte) 0x90, 0x00},
                service.processCommandApdu(new byte[]{0x00, (byte) 0xCA, 0x00, 0x00, 0x00}, null));
        // A GET DATA missing its last byte gets 67 00 and the unknown instruction 0xB0 gets 6D 00,
        // the ISO 7816 wrong-length and instruction-not-supported status words.
        assertArrayEquals(new byte[]{0x67, 0x00}, service.processCommandApdu(new byte[]{0x00, (byte) 0xCA, 0x00}, null));
        assertArrayEquals(new byte[]{0x6D, 0x00}, service.processCommandApdu(new byte[]{0x00, (byte) 0xB0, 0x00, 0x00}, null));
    }

    @Test
    public void setCardSNRefusesWrongSizesAndSerials() {
        assertEquals(PrimumHCE.CARD_ERROR_INVALID_SN_SIZE, PrimumHCE.setCardSN(new byte[6]));
        // Seven bytes pass the size check, yet seven zeros, a reversed string whose first byte is
        // 01, and non-hex digits are all refused as serials.
        assertEquals(PrimumHCE.CARD_ERROR_INVALID_SERIAL_NUMBER, PrimumHCE.setCardSN(new byte[7]));
        assertEquals(PrimumHCE.CARD_ERROR_INVALID_SN_SIZE, PrimumHCE.setCardSN("8F0504030201"));
        assertEquals(PrimumHCE.CARD_ERROR_INVALID_SERIAL_NUMBER, PrimumHCE.setCardSN("048F0504030201"));
        assertEquals(PrimumHCE.CARD_ERROR_INVALID_SERIAL_NUMBER, PrimumHCE.setCardSN("ZZ050403020104"));
        assertEquals(PrimumHCE.CARD_ERROR_SUCCESS, PrimumHCE.setCardSN(SN));
        assertEquals("8F050403020104", PrimumHCE.getCardSNHexString());
    }
}
