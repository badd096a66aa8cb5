package com.cysavio.androidnfchelper;

import static com.velmerix.tag.TagExample.PASSWORD;
import static com.velmerix.tag.TagExample.base64;
import static com.velmerix.tag.TagExample.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;

import com.cysavio.stub.UltralightCCard;
import com.velmerix.tag.TagExample;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library's jobs as a Java caller uses it, on stand-in cards. */
@RunWith(RobolectricTestRunner.class)
public class AndroidNFCHelperTest {

    /**
     * JUnit builds a new instance for each test, so helper, card and request start fresh; request
     * stays null until the listener fires.
     */
    private final AndroidNFCHelper helper = new AndroidNFCHelper();
    private UltralightCCard card;
    private JSONObject request;

    @Before
    public void setUp() {
        card = TagExample.card();
        // A parse failure is rethrown unchecked so that it fails the test instead of being lost
        // inside the callback.
        helper.setNfcDataListener(json -> {
            try {
                request = new JSONObject(json);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void requestsCarryTheCardAndTheCallersFields() throws Exception {
        // Card id 04 11 22 33 44 55 66 is reported reversed as serial 66554433221104, and
        // card_data is the 80 bytes of pages 8 to 27 in URL-safe Base64; the map and JSON fields
        // are copied in beside them.
        assertTrue(helper.processTagRead(card.tag(), Collections.singletonMap("shop", "7"), new JSONObject().put("till", 2)));
        assertEquals(1, request.getInt("request_type"));
        assertEquals("2.0", request.getString("release_code"));
        assertEquals("66554433221104", request.getString("serial_number"));
        assertEquals(base64(bytes(80, 1)), request.getString("card_data"));
        assertEquals("7", request.getString("shop"));
        assertEquals(2, request.getInt("till"));
        // Outside debug mode the request carries no helper_version.
        assertFalse(request.has("helper_version"));

        assertTrue(helper.processTagWrite(card.tag(), 1250, 99));
        assertEquals(2, request.getInt("request_type"));
        assertEquals(1250, request.getLong("new_balance"));
        assertEquals(99, request.getLong("expiration_date"));

        assertTrue(helper.processTagExtraWrite(card.tag(), 11, 3, 12));
        assertEquals(5, request.getInt("request_type"));
        assertEquals(11, request.getLong("last_charge_date"));
        assertEquals(3, request.getLong("event_flags"));
        assertEquals(12, request.getLong("ticket_date"));

        assertTrue(helper.processTagReset(card.tag()));
        assertEquals(3, request.getInt("request_type"));
    }

    @Test
    public void laterSourcesWinOnSharedKeysAndDebugModeAddsTheVersion() throws Exception {
        // Debug mode is static, so it is switched off in finally to keep it out of later tests.
        AndroidNFCHelper.setDebugMode(true);
        try {
            helper.processTagRead(card.tag(), Collections.singletonMap("serial_number", "map"),
                    new JSONObject().put("card_data", "json").put("serial_number", "json"));
        } finally {
            AndroidNFCHelper.setDebugMode(false);
        }
        // Merge order is card fields, then the map, then the JSON: the JSON's serial_number and
        // card_data overwrite both the card's values and the map's.
        assertEquals("json", request.getString("serial_number"));
        assertEquals("json", request.getString("card_data"));
        assertEquals(AndroidNFCHelper.getHelperVersion(), request.getString("helper_version"));

        // With no JSON, the map's value overrides the serial read from the card.
        helper.processTagRead(card.tag(), Collections.singletonMap("serial_number", "map"));
        assertEquals("map", request.getString("serial_number"));
    }

    @Test
    public void extraRequestsCarryTheFirstCardBytesThenTheExtraData() throws Exception {
        assertTrue(helper.processTagExtraRead(card.tag()));
        assertEquals(4, request.getInt("request_type"));
        assertFalse(request.has("card_data"));
        // extra_data is 32 bytes: the first 16 card bytes (pages 8 to 11, values 1 to 16) followed
        // by pages 36 to 39 (values 101 to 116).
        byte[] extra = new byte[32];
        System.arraycopy(bytes(16, 1), 0, extra, 0, 16);
        System.arraycopy(bytes(16, 101), 0, extra, 16, 16);
        assertEquals(base64(extra), request.getString("extra_data"));
    }

    @Test
    public void tagsWithoutUltralightOrThatCannotBeReadAreRefused() {
        Tag tag = card.tag();
        // Same id and NFC-A extras but no MIFARE Ultralight technology, so the helper refuses the
        // tag.
        Tag nfcAOnly = new Tag(tag.getId(), new int[]{TagTechnology.NFC_A},
                new android.os.Bundle[]{tag.getTechExtras(TagTechnology.NFC_A)}, 1, 1L, card);
        assertFalse(helper.processTagRead(nfcAOnly));
        assertFalse(helper.processTagRead(null));
        card.remove();
        assertFalse(helper.processTagRead(tag));
        assertFalse(helper.processTagWrite(tag, 1, 1));
        // None of the refused calls reached the listener.
        assertEquals(null, request);
    }

    @Test
    public void writesAuthenticateThenWriteTheCard() {
        // The process call opens the connection and sets the job; the WithResult call then
        // authenticates and writes 80 bytes over pages 8 to 27.
        helper.processTagWrite(card.tag(), 0, 0);
        assertEquals(AndroidNFCHelper.WRITE_ERROR_SUCCESS, helper.writeNewDataIntoTagWithResult(base64(bytes(80, 200)), PASSWORD));
        assertArrayEquals(bytes(80, 200), card.pages(8, 20));

        helper.processTagExtraWrite(card.tag(), 0, 0, 0);
        assertEquals(AndroidNFCHelper.WRITE_ERROR_SUCCESS, helper.writeNewExtraDataIntoTagWithResult(base64(bytes(16, 50)), PASSWORD));
        assertArrayEquals(bytes(16, 50), card.pages(36, 4));

        helper.processTagReset(card.tag());
        assertEquals(AndroidNFCHelper.WRITE_ERROR_SUCCESS, helper.resetTagWithResult(PASSWORD));
        // Reset leaves page 0x2A at 0x30 and page 0x2B at 0, where TagExample.card() had 8 and 1,
        // and zeroes all 32 data pages from 8 to 39.
        assertArrayEquals(new byte[]{0x30, 0, 0, 0, 0, 0, 0, 0}, card.pages(0x2A, 2));
        assertArrayEquals(new byte[32 * 4], card.pages(8, 32));
    }

    @Test
    public void writeErrorsLeaveTheCardAsItWas() {
        helper.processTagWrite(card.tag(), 0, 0);
        assertFalse(helper.writeNewDataIntoTag(base64(bytes(80, 200)), "wrong password"));
        assertEquals(AndroidNFCHelper.WRITE_ERROR_ON_AUTHENTICATION,
                helper.writeNewExtraDataIntoTagWithResult(base64(bytes(16, 50)), "0123456789ABCDEX"));
        assertEquals(AndroidNFCHelper.WRITE_ERROR_ON_AUTHENTICATION, helper.resetTagWithResult("wrong password"));
        // None of the three failed authentications changed the data or extra pages.
        assertArrayEquals(bytes(80, 1), card.pages(8, 20));
        assertArrayEquals(bytes(16, 101), card.pages(36, 4));

        helper.processTagWrite(card.tag(), 0, 0);
        // Data shorter than its area (40 of 80 bytes here, 8 of 16 below) is reported as an IO
        // error.
        assertEquals(AndroidNFCHelper.WRITE_ERROR_IO_EXCEPTION, helper.writeNewDataIntoTagWithResult(base64(bytes(40, 200)), PASSWORD));
        helper.processTagExtraWrite(card.tag(), 0, 0, 0);
        assertEquals(AndroidNFCHelper.WRITE_ERROR_IO_EXCEPTION, helper.writeNewExtraDataIntoTagWithResult(base64(bytes(8, 50)), PASSWORD));
        // A reset needs the connection that a request left open; the write closed it.
        assertEquals(AndroidNFCHelper.RESET_ERROR_NO_CONNECTION, helper.resetTagWithResult(PASSWORD));
        assertArrayEquals(new byte[]{8, 0, 0, 0, 1, 0, 0, 0}, card.pages(0x2A, 2));
    }

    @Test
    public void readsReportTheCardThereNowAndWhatItHolds() throws Exception {
        helper.processTagRead(card.tag());
        UltralightCCard other = new UltralightCCard(new byte[]{0x04, 9, 9, 9, 9, 9, 9}, PASSWORD.getBytes(StandardCharsets.UTF_8));
        other.setPages(8, bytes(80, 30));
        // A read of a second card reports that card's serial and data, not what the first read
        // saw.
        assertTrue(helper.processTagRead(other.tag()));
        assertEquals("09090909090904", request.getString("serial_number"));
        assertEquals(base64(bytes(80, 30)), request.getString("card_data"));

        helper.processTagReset(other.tag());
        assertEquals(AndroidNFCHelper.WRITE_ERROR_SUCCESS, helper.resetTagWithResult(PASSWORD));
        helper.processTagRead(other.tag());
        assertEquals(base64(new byte[80]), request.getString("card_data"));
    }

    @Test
    public void cardFacts() throws Exception {
        helper.processTagRead(card.tag());
        // The 32 hex characters at page 28 come back split into the dashed 8-4-4-4-12 form.
        assertEquals("6f1c2b8e-4d3a-4f7b-9c0e-1d2a3b4c5d6e", helper.getTagDomainUUID());
        // Raw command 0x30 with page 4 returns the 16 bytes of pages 4 to 7; once the card is gone
        // the helper answers with the single byte 0x7F.
        assertArrayEquals(card.pages(4, 4), helper.transcieve(new byte[]{0x30, 4}));
        card.remove();
        assertArrayEquals(new byte[]{0x7F}, helper.transcieve(new byte[]{0x30, 4}));

        UltralightCCard other = TagExample.card();
        // The UUID area now starts with a non-hex character, and the helper answers an empty
        // string.
        other.setPages(28, "\u00e9f1c2b8e4d3a4f7b9c0e1d2a3b4c5d".getBytes(StandardCharsets.UTF_8));
        AndroidNFCHelper otherHelper = new AndroidNFCHelper();
        otherHelper.setNfcDataListener(json -> { });
        otherHelper.processTagRead(other.tag());
        assertEquals("", otherHelper.getTagDomainUUID());
    }
}
