package com.velmerix.tag;

import static com.velmerix.tag.TagExample.PASSWORD;
import static com.velmerix.tag.TagExample.base64;
import static com.velmerix.tag.TagExample.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.cysavio.stub.UltralightCCard;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

/** The plugin's jobs as a page drives them through Cordova, with a stand-in card. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private CordovaPage page;
    private UltralightCCard card;
    private String channel;

    @Before
    public void setUp() throws Exception {
        page = new CordovaPage();
        card = TagExample.card();
    }

    /**
     * The newest result of a type; throws an index error if none arrived.
     */
    private JSONObject last(String type) throws Exception {
        List<JSONObject> results = page.results(channel, type);
        return results.get(results.size() - 1);
    }

    /** Starts the plugin, asks for a read on the next tap, and taps the card. */
    private void startAndTap() throws Exception {
        channel = page.start();
        page.exec("execute", "card", new JSONObject().put("next_intent", "yes"));
        page.tap(card.tag());
    }

    /**
     * service_id carries the card password; card_data fills pages 8 to 27 and extra_data pages 36
     * to 39.
     */
    private JSONObject write(String password) throws Exception {
        return new JSONObject().put("command", "complete").put("service_id", password)
                .put("card_data", base64(bytes(80, 200))).put("extra_data", base64(bytes(16, 50)));
    }

    @Test
    public void channelCarriesTheLogsOfLaterCallsAndStaysOpen() throws Exception {
        channel = page.exec("pluginChannel");
        page.exec("execute", "card", new JSONObject().put("next_intent", "yes"));

        // S11 is Cordova's success with the callback kept, which lets later calls' logs keep
        // arriving on this channel.
        assertTrue(page.sentTo(channel).get(0).startsWith("S11 "));
        assertEquals("NFC with args, card, {\"next_intent\":\"yes\"}", page.logs(channel).get(0));
    }

    @Test
    public void initAnswersOkEnablesTagDispatchAndRegistersTheActions() throws Exception {
        channel = page.exec("pluginChannel");
        String init = page.exec("pluginInit", new JSONObject());
        page.exec("execute", "close", new JSONObject());

        // pluginInit answers once with the string OK and does not keep its callback.
        assertEquals(Arrays.asList("S01 sOK"), page.sentTo(init));
        Activity activity = page.controller.get();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // Init turns on foreground dispatch for the host activity with TAG_DISCOVERED then
        // TECH_DISCOVERED filters and an intent aimed back at the activity itself.
        assertSame(activity, nfc.getEnabledActivity());
        assertEquals(NfcAdapter.ACTION_TAG_DISCOVERED, nfc.getFilters()[0].getAction(0));
        assertEquals(NfcAdapter.ACTION_TECH_DISCOVERED, nfc.getFilters()[1].getAction(0));
        assertEquals(activity.getComponentName(), shadowOf(nfc.getIntent()).getSavedIntent().getComponent());
        assertEquals("close", last("tag-success").getJSONObject("data").getString("action"));
    }

    @Test
    public void tapSendsTheTagThenRunsIntentAndTheCommand() throws Exception {
        channel = page.start();
        page.exec("execute", "card", new JSONObject().put("next_intent", "yes"));
        // Only logs after the tap are compared, so the intent step is shown to run before the
        // process step within it.
        int before = page.logs(channel).size();
        page.tap(card.tag());

        JSONObject tag = last("tag-intent").getJSONObject("tag");
        assertEquals("66554433221104", tag.getString("id"));
        assertEquals(new JSONArray().put("android.nfc.tech.NfcA").put("android.nfc.tech.MifareUltralight").toString(),
                tag.getJSONArray("types").toString());
        List<String> logs = page.logs(channel).subList(before, page.logs(channel).size());
        assertTrue(logs.indexOf("INVOKING!::, intent") < logs.indexOf("INVOKING!::, process"));
    }

    @Test
    public void readSendsTheCardsDataAfterTheTap() throws Exception {
        channel = page.start();
        page.exec("execute", "card", new JSONObject().put("next_intent", "yes"));
        // The card action only arms the read; nothing succeeds until the tap.
        assertEquals(0, page.results(channel, "tag-success").size());
        page.tap(card.tag());

        JSONObject read = last("tag-success").getJSONObject("data");
        assertEquals(1, read.getInt("request_type"));
        assertEquals("2.0", read.getString("release_code"));
        assertEquals("66554433221104", read.getString("serial_number"));
        assertEquals(base64(card.pages(8, 20)), read.getString("card_data"));
        // data also carries the domain UUID in dashed form and the serial under tag_serial.
        assertEquals("6f1c2b8e-4d3a-4f7b-9c0e-1d2a3b4c5d6e", read.getJSONObject("data").getString("domain_uuid"));
        assertEquals("66554433221104", read.getJSONObject("data").getString("tag_serial"));
        // extra_data joins the first 16 bytes of card data with the 16 bytes of pages 36 to 39.
        byte[] extra = new byte[32];
        System.arraycopy(card.pages(8, 4), 0, extra, 0, 16);
        System.arraycopy(card.pages(36, 4), 0, extra, 16, 16);
        assertEquals(base64(extra), read.getString("extra_data"));
        assertEquals("card", read.getString("action"));
    }

    @Test
    public void readWithoutACardOrOfACardTakenAwayFails() throws Exception {
        channel = page.start();
        // Without next_intent and with no tag tapped, the card action fails at once with code
        // present_check.
        page.exec("execute", "card", new JSONObject());
        assertEquals("present_check", page.channel(channel, "error").get(0).getJSONObject("result").getString("code"));

        card.remove();
        // A tap with a removed card reaches the plugin, but the read fails, so no tag-success
        // follows.
        page.tap(card.tag());
        assertEquals("fail", last("error").getString("code"));
        assertEquals(0, page.results(channel, "tag-success").size());
    }

    @Test
    public void writeAuthenticatesWritesTheCardAndReplaysTheTap() throws Exception {
        startAndTap();
        page.exec("execute", "cardwrite", write(PASSWORD));

        assertArrayEquals(bytes(80, 200), card.pages(8, 20));
        assertArrayEquals(bytes(16, 50), card.pages(36, 4));
        assertEquals("OK", last("tag-success").getJSONObject("data").getString("status"));
        assertEquals("card", last("tag-intent").getString("request"));
        // After writing, the plugin replays the tap: a second tag-intent arrives, carrying request
        // card.
        assertEquals(2, page.results(channel, "tag-intent").size());
    }

    @Test
    public void writeWithAWrongPasswordFailsAndWritesNothing() throws Exception {
        startAndTap();
        page.exec("execute", "cardwrite", write("wrong password"));

        assertEquals("fail", last("error").getString("code"));
        // The data pages keep their values, and the only tag-success is the one from the earlier
        // read.
        assertArrayEquals(bytes(80, 1), card.pages(8, 20));
        assertEquals(1, page.results(channel, "tag-success").size());
    }

    @Test
    public void resetOpensTheCardAndClearsItsData() throws Exception {
        startAndTap();
        page.exec("execute", "cardreset", new JSONObject().put("command", "complete").put("service_id", PASSWORD));

        assertEquals("OK", last("tag-success").getJSONObject("data").getString("status"));
        // The reset turns pages 0x2A and 0x2B from 8 and 1 into 0x30 and 0 and zeroes pages 8 to
        // 39.
        assertArrayEquals(new byte[]{0x30, 0, 0, 0, 0, 0, 0, 0}, card.pages(0x2A, 2));
        assertArrayEquals(new byte[32 * 4], card.pages(8, 32));
    }

    @Test
    public void otherActionsAnswerOrLog() throws Exception {
        channel = page.start();
        page.exec("execute", "check", new JSONObject());
        // With no tag tapped, check has nothing to connect to and logs the adapter's failure.
        assertTrue(page.logs(channel).contains("MifareAdapter, connect fail"));

        page.exec("execute", "error", new JSONObject());
        JSONObject error = last("tag-success").getJSONObject("data");
        assertEquals("ok", error.getString("status"));
        assertEquals("error", error.getString("action"));

        page.exec("execute", "pause", new JSONObject());
        assertTrue(page.logs(channel).contains("Process on pause"));

        int before = page.logs(channel).size();
        // Only this call's logs are searched.
        page.exec("execute", "no-such-action", new JSONObject());
        assertTrue(page.logs(channel).subList(before, page.logs(channel).size()).contains("Process on notfound"));

        // A command naming no method leaves an ERROR ON INVOKING log whose text includes
        // ActionPlugin's public process() signature.
        page.exec("execute", "close", new JSONObject().put("command", "noSuchMethod"));
        String log = page.logs(channel).get(page.logs(channel).size() - 1);
        assertTrue(log.startsWith("ERROR ON INVOKING!"));
        assertTrue(log.contains("public void com.velmerix.tag.ActionPlugin.process()"));
    }

    @Test
    public void adapterLogsTheCallsItCannotMake() throws Exception {
        channel = page.start();
        Intent tapped = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag());
        // Adapters built outside the plugin: reconnect before any connect, and a call with no
        // intent; poll is needed because no exec call collected these logs.
        new MifareAdapter(tapped).execute("reconnect");
        new MifareAdapter(null).execute("connect");
        page.poll();

        List<String> logs = page.logs(channel);
        assertTrue(logs.get(logs.size() - 2).contains("Technology not connected yet"));
        assertEquals("MifareAdapter, execute fail", logs.get(logs.size() - 1));
    }

    @Test
    public void resumeReenablesDispatchAndAsksForMissingPermissions() throws Exception {
        channel = page.start();
        Activity activity = page.controller.get();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // Clearing the shadow's filters shows whether the next resume enables dispatch again.
        ReflectionHelpers.setField(nfc, "filters", null);
        page.controller.pause().resume();
        assertSame(activity, nfc.getDisabledActivity());
        assertEquals(2, nfc.getFilters().length);

        // A permitions list naming NFC makes the next resume request android.permission.NFC, and
        // filters stay null, so dispatch is not enabled on that resume.
        String call = page.exec("execute", "notfound", new JSONObject().put("permitions", new JSONArray().put("NFC")));
        ReflectionHelpers.setField(nfc, "filters", null);
        page.controller.pause().resume();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{"android.permission.NFC"}, request.requestedPermissions);
        assertEquals(null, nfc.getFilters());

        // Denying the permission answers the execute call with a failure that does not keep its
        // callback; poll collects it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        page.poll();
        List<String> answers = page.sentTo(call);
        assertTrue(answers.get(answers.size() - 1).startsWith("F03 "));
    }
}
