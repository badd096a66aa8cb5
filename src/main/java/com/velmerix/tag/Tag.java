/*
 * Concrete NFC plugin that registers its named action handlers in pluginStart. "card" reads the
 * tag and reports the data, "cardwrite" and "cardreset" change the card when they complete, and
 * "check" and "close" act through a fresh MifareAdapter. After a write or a reset, the request is
 * set to "card" and the saved intent is replayed through onNewIntent, so the card is read again
 * and its new state is reported. onResume stops and re-enables foreground dispatch.
 */
package com.velmerix.tag;

import com.cysavio.androidnfchelper.AndroidNFCHelper;
import com.cysavio.androidnfchelper.INFCDataListener;

import org.json.JSONException;

public class Tag extends Nfc {
    public Tag() {
        super();
    }

    public void onPause(boolean multitasking) {
        Logger.e("**onPause "+getIntent());
        super.onPause(multitasking);
    }


    public void onResume(boolean multitasking) {
        Logger.e("**onResume "+getIntent());
        super.onResume(multitasking);
        // Stops and re-enables foreground dispatch after the parent resume.
        restartNfc();
    }

    public void pluginStart() throws JSONException {
        // Registered with no overrides, so only the ActionPlugin defaults apply.
        add(new ActionPlugin("notfound") {
        });

        add(new ActionPlugin("check") {
            public void processFunction(final ActionPlugin self) throws Exception{
                // The probe result is discarded.
                new MifareAdapter(savedIntent).check();
            }
        });

        add(new ActionPlugin("card") {
            // Replaced in intent(), so each new tag gets a fresh helper instead of state left from
            // the last tag.
            public NFCHelper mAndroidNFCHelper = new NFCHelper();
            public void exec() {
                // Only the literal "no" lets processFunction read the card; any other argument
                // value skips the read.
                next_intent = currentArgs.optString("next_intent", "no");
            }
            public void intent() {
                mAndroidNFCHelper = new NFCHelper();
                next_intent = "no";
            }

            public void processFunction(final ActionPlugin self) throws Exception{
                super.processFunction(self);
                // Set before processTagRead so the library's JSON reaches self.onData.
                mAndroidNFCHelper.setNfcDataListener(new INFCDataListener() {
                    public void onData(String json) {
                        self.onData(json);
                    }
                });

                Logger.e("card:next_intent:", next_intent);

                // For example, next_intent "no" with no "present_check" argument probes the tag
                // and then reads it.
                if (next_intent.equals("no")) {
                    boolean result = true;
                    final String presentCheck = currentArgs.optString("present_check", "yes");
                    // The presence probe runs by default; its failure is reported as
                    // "present_check" and stops the read.
                    if (presentCheck.equals("yes")) {
                        result = new MifareAdapter(savedIntent).check();
                    }
                    if (!result) {
                        Logger.sendShortError("present_check");
                    }
                    Logger.e("card:present_check:", presentCheck);
                    // A false result from the library is reported as the short error "fail".
                    if (!mAndroidNFCHelper.processTagRead(tagCard, paramsToJson())) {
                        Logger.sendShortError("fail");
                    }
                }
            }
            public void onDataFunction(final ActionPlugin self, String json) throws Exception{
                super.onDataFunction(self, json);

                // Merges the library's JSON with the handler name, the domain UUID and serial
                // inside "data", and the Base64 extra data.
                JsonMap m = JsonMap.create(json)
                    .put("action", name)
                    .putJSONObject("data","domain_uuid", mAndroidNFCHelper.getTagDomainUUID())
                    .putJSONObject("data", "tag_serial", mAndroidNFCHelper.getTag())
                    .put("extra_data", mAndroidNFCHelper.getExtra());
                tagSuccess(m);
            }
        });

        add(new ActionPlugin("cardwrite") {
            // This helper gets no data listener, unlike the helpers of "card" and "cardreset".
            NFCHelper mAndroidNFCHelper = new NFCHelper();
            public void onDataFunction(final ActionPlugin self, String json) throws Exception{
                super.onDataFunction(self, json);
            }

            public void processFunction(final ActionPlugin self) throws Exception{
                // все идет на саму функцию
            }

            // All writing happens at completion; the first failed step is reported as "fail"
            // and stops the rest.
            public void completeFunction(final ActionPlugin self) throws Exception{
                super.completeFunction(self);
                // optDouble then the cast truncates: a balance of 12.75 becomes 12, and a missing
                // balance becomes 0.
                long balance = (long) currentArgs.optDouble("balance", 0);
                if (!mAndroidNFCHelper.processTagWrite(tagCard, balance, currentArgs.optLong("expirationDate",0l), paramsToJson())) {
                    Logger.sendShortError("fail");
                }
                String  cardData = currentArgs.optString("card_data", ""),
                        serviceID = currentArgs.optString("service_id",""),
                        extra = currentArgs.optString("extra_data","");
                // The default keeps the card's flags unchanged; 2^31 does not fit in a signed int,
                // so it is kept as a long.
                long eventFlags = currentArgs.optLong("event_flags", AndroidNFCHelper.NFC_EVENT_FLAG_DO_NOT_CHANGE_FLAGS);

                Logger.e("try save card:", AndroidNFCHelper.NFC_EVENT_FLAG_DO_NOT_CHANGE_FLAGS, cardData, serviceID, extra);
                if (mAndroidNFCHelper.writeNewDataIntoTagWithResult(cardData, serviceID) != AndroidNFCHelper.WRITE_ERROR_SUCCESS) {
                    Logger.sendShortError("fail");
                }
                // The extra-data stage runs only when extra_data is non-empty.
                if (!extra.equals("")) {
                    // event_flags is read again with eventFlags as its default, which gives the
                    // same value as eventFlags.
                    if (!mAndroidNFCHelper.processTagExtraWrite(  tagCard,
                                                                currentArgs.optLong("last_charge_date",0l),
                                                                currentArgs.optLong("event_flags",eventFlags),
                                                                currentArgs.optLong("ticket_date", 0l),
                                                                paramsToJson())) {
                        Logger.sendShortError("fail");
                    }
                    if (mAndroidNFCHelper.writeNewExtraDataIntoTagWithResult(extra, serviceID) != AndroidNFCHelper.WRITE_ERROR_SUCCESS) {
                        Logger.sendShortError("fail");
                    }
                }
                tagSuccess(JsonMap.create().put("status", "OK"));
                // Setting the request to "card" before replaying the intent makes the card handler
                // read the changed card.
                request = "card";
                onNewIntent(savedIntent);
            }
        });

        add(new ActionPlugin("cardreset") {
            NFCHelper mAndroidNFCHelper = new NFCHelper();
            public void processFunction(final ActionPlugin self) throws Exception{
                super.processFunction(self);
                mAndroidNFCHelper.setNfcDataListener(new INFCDataListener() {
                    public void onData(String json) {
                        self.onData(json);
                    }
                });
            }
            public void onDataFunction(final ActionPlugin self, String json) throws Exception{
                super.onDataFunction(self, json);
            }
            public void completeFunction(final ActionPlugin self) throws Exception{
                super.completeFunction(self);
                // Resetting first uses the tag and arguments, then clears the data for service_id,
                // which defaults to "".
                if (!mAndroidNFCHelper.processTagReset(tagCard, paramsToJson())) {
                    Logger.sendShortError("fail");
                }
                String serviceID = currentArgs.optString("service_id","");

                Logger.e("try reset card:", serviceID);
                if (mAndroidNFCHelper.resetTagWithResult(serviceID) != AndroidNFCHelper.WRITE_ERROR_SUCCESS) {
                    Logger.sendShortError("fail");
                }
                tagSuccess(JsonMap.create().put("status", "OK"));
                request = "card";
                onNewIntent(savedIntent);
            }
        });

        add(new ActionPlugin("close") {
            public void processFunction(final ActionPlugin self) throws Exception {
                // The close result is ignored; status "ok" is always reported.
                new MifareAdapter(savedIntent).close();
                JsonMap m = JsonMap.create();
                m.put("status", "ok");
                m.put("action", name);
                tagSuccess(m);
            }
        });

        add(new ActionPlugin("error") {
            public void processFunction(final ActionPlugin self) throws Exception {
                JsonMap m = JsonMap.create();
                m.put("status", "ok");
                m.put("action", name);
                tagSuccess(m);
            }
        });

        // Registered with no overrides, like "notfound".
        add(new ActionPlugin("pause") {
        });



    }
}
