package com.velmerix.tag;

import android.util.Base64;

import com.cysavio.androidnfchelper.PrimumHCE;
import com.cysavio.androidnfchelper.PrimumHostApduService;
import com.cysavio.androidnfchelper.Utils;
import com.cysavio.stub.UltralightCCard;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the plugin in Cordova's host activity, played as a page does, with a stand-in card
 * tapped, read and written; then the emulated card answering a reader. Run it with
 * mvn -q test -Dtest=TagExample
 */
@RunWith(RobolectricTestRunner.class)
public class TagExample {

    /**
     * 16 ASCII characters, used in UTF-8 as the card's 16-byte key.
     */
    public static final String PASSWORD = "0123456789ABCDEF";
    /**
     * 32 hex digits without dashes, stored as ASCII at page 28 and reported back in dashed form.
     */
    public static final String UUID = "6f1c2b8e4d3a4f7b9c0e1d2a3b4c5d6e";

    @Test
    public void run() throws Exception {
        UltralightCCard card = card();
        CordovaPage page = new CordovaPage();
        page.start();
        page.exec("execute", "card", new JSONObject().put("next_intent", "yes"));
        page.tap(card.tag());
        page.exec("execute", "cardwrite", new JSONObject()
                .put("command", "complete")
                .put("service_id", PASSWORD)
                .put("card_data", base64(bytes(80, 200)))
                .put("extra_data", base64(bytes(16, 50))));
        for (String message : page.messages) {
            System.out.println(message);
        }
        System.out.println("card pages 8-11 now: " + Utils.bytesToHex(card.pages(8, 4)));

        PrimumHCE.setCardSN("8F050403020104");
        PrimumHostApduService service = Robolectric.setupService(PrimumHostApduService.class);
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07,
                (byte) 0xF0, 0x50, 0x52, 0x49, 0x4D, 0x55, 0x4D, 0x00};
        byte[] getData = {0x00, (byte) 0xCA, 0x00, 0x00, 0x00};
        System.out.println("HCE SELECT:   " + Utils.bytesToHex(service.processCommandApdu(select, null)));
        System.out.println("HCE GET DATA: " + Utils.bytesToHex(service.processCommandApdu(getData, null)));
    }

    /** A card that holds card data, a domain UUID and extra data; writes need the password. */
    public static UltralightCCard card() {
        UltralightCCard card = new UltralightCCard(
                new byte[]{0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, PASSWORD.getBytes(StandardCharsets.UTF_8));
        // Layout: 80 card bytes on pages 8 to 27, the 32 UUID bytes on pages 28 to 35 and 16 extra
        // bytes on pages 36 to 39; setAuth(8, 1) shows up as 8 and 1 in pages 0x2A and 0x2B.
        card.setPages(8, bytes(80, 1));
        card.setPages(28, UUID.getBytes(StandardCharsets.US_ASCII));
        card.setPages(36, bytes(16, 101));
        card.setAuth(8, 1);
        return card;
    }

    public static byte[] bytes(int length, int first) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            // Values wrap past 255: bytes(80, 200) runs 200 to 255, then 0 to 23.
            out[i] = (byte) (first + i);
        }
        return out;
    }

    public static String base64(byte[] data) {
        // URL-safe alphabet without line breaks, the form the helper's Base64 fields are compared
        // in.
        return Base64.encodeToString(data, Base64.URL_SAFE + Base64.NO_WRAP);
    }
}
