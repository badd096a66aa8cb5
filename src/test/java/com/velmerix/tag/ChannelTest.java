package com.velmerix.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    @Test
    public void pluginChannelCarriesTheLogsOfLaterCalls() throws Exception {
        CordovaPage page = new CordovaPage();
        String channel = page.exec("pluginChannel");
        page.exec("execute", "card", new JSONObject().put("next_intent", "yes"));

        List<JSONObject> logs = page.channel(channel, "log");
        assertTrue(page.sentTo(channel).get(0).startsWith("S11"));
        assertEquals("NFC with args, card, {\"next_intent\":\"yes\"}", logs.get(0).getString("message"));
    }
}
