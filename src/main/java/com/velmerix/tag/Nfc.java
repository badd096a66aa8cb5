/*
 * Base Cordova plugin that turns NFC tag intents into calls on named action handlers. pluginInit
 * builds the intent filters and enables foreground dispatch, then lets a subclass register
 * handlers through add in pluginStart. onNewIntent stores the intent and its tag, sends a
 * "tag-intent" event and passes the current request to method with "intent" and then with the
 * requested command. tagToJSON builds the tag's id and technology list from the saved intent, and
 * eventExtra attaches that to outgoing events.
 */
package com.velmerix.tag;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;

import com.cysavio.androidnfchelper.INFCDataListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Nfc extends CPlugin implements INFCDataListener {
	protected NfcAdapter nfcAdapter;
	protected NdefMessage p2pMessage = null;
	/**
	 * getTechLists copies this into a String[][]; while it is empty, the intent filters alone
	 * decide whether dispatch is enabled.
	 */
	protected final ArrayList<String[]> techLists = new ArrayList<String[]>();
	/**
	 * Refreshed from the saved intent by renewHelper.
	 */
	public JSONObject tag = new JSONObject();

	public Nfc() {
		super();
	}

	/**
	 * The back-reference is set before the handler is registered, so the handler can reach this
	 * plugin.
	 */
	public void add(ActionPlugin plugin) {
		plugin.plugin = this;
		actionableObjects.add(plugin);
	}

	/**
	 * Forwards the library's JSON to m and drops any exception, so a failure there never reaches
	 * the library.
	 */
	public void onData(String json) {
		try {
			m.onData(json);
		} catch (Exception e) {
		}
	}

	@Override
	public void restartPlugin() throws Exception {
		super.restartPlugin();
		super.onNewIntent(savedIntent);
		parseMsg(savedIntent,savedIntent.getAction());
	}

	@Override
	protected void call(String requestString) throws Exception {
		proccessRequest();
	}

	@Override
	public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		// The tag is read before the intent is stored, and the events below fire only when the
		// intent carries a tag; a missing "command" argument gives "".
		tagCard = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		setIntent(intent);
		savedIntent = intent;
		Logger.e("intent:", currentArgs.optString("next_intent", "no"));

		final String command = currentArgs.optString("command", "");

		if (tagCard != null) {
			sendEvent("tag-intent", JsonMap.create());
			method(request, "intent");
			method(request, command);
		}
	}

	/**
	 * Stores the intent and its tag and rebuilds the tag JSON, so later events describe this tag.
	 */
	protected void renewHelper(Intent intent) {
		tagCard = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		savedIntent = intent;
		setIntent(intent);
		tag = tagToJSON(savedIntent);
		Logger.e(TAG, "tag::renew tagcard", savedIntent);
	}


	protected void parseMsg(Intent intent, String action) {
		if (action == null) {
			return;
		}
		Logger.e(TAG, "tag::nfc:parseMsg -::-" + action);
		// Only the three discovery actions refresh the state and reach onValidIntent; other
		// actions are ignored.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ||
			NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
			NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
		) {
			renewHelper(intent);
			onValidIntent(action);
		}
	}

	/**
	 * The filters are rebuilt before startNfc reads them. Success is reported before pluginStart
	 * runs, and any exception from pluginStart is dropped.
	 */
	public void pluginInit(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
		Logger.e(TAG, "Enabling plugin ");
		intentFilters = new ArrayList<IntentFilter>();
		addTagFilter();
		startNfc();
		callbackContext.success();
		try {
			pluginStart();
		} catch (Exception e) {
		}
	}

	protected void addTagFilter() {
		intentFilters.add(new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED));
		intentFilters.add(new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED));
	}

	protected void removeTagFilter() {
		// Removes through the iterator so the list can shrink during the loop; only the first
		// action of each filter is checked.
		for (Iterator<IntentFilter> iter = intentFilters.iterator(); iter.hasNext(); ) {
			String action = iter.next().getAction(0);
			if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
				iter.remove();
			}
		}
	}

	public void clear() {
		request = "";
		url = "";
		currentArgs = new JSONObject();
	}

	public void intentNfc() {
		createPendingIntent();
	}

	public void restartNfc() {
		stopNfc();
		// Dispatch is re-enabled only if permitions() returns true; both steps run as UI-thread
		// tasks in the order they are issued.
		if (permitions())
			startNfc();
	}

	public void startNfc() {

		createPendingIntent();

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The adapter is fetched on the UI thread. Dispatch is enabled only if the
				// activity is not finishing and there is at least one filter or technology list.
				nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
				if (nfcAdapter != null && !getActivity().isFinishing()) {
					try {
						IntentFilter[] intentFilters = getIntentFilters();
						String[][] techLists = getTechLists();

						if ((intentFilters.length > 0) || (techLists.length > 0)) {
							nfcAdapter.enableForegroundDispatch(getActivity(), getPendingIntent(), intentFilters, techLists);
						}

						if (p2pMessage != null) {
							nfcAdapter.setNdefPushMessage(p2pMessage, getActivity());
						}

					} catch (IllegalStateException e) {
						Logger.stateError(TAG, "Illegal State Exception starting NFC. Assuming application is terminating.");
					}
				}
			}
		});
	}

	public void stopNfc() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
				if (nfcAdapter != null) {
					try {
						nfcAdapter.disableForegroundDispatch(getActivity());
					} catch (IllegalStateException e) {
						Logger.stateError(TAG, "Illegal State Exception stopping NFC. Assuming application is terminating.");
					}
				}
			}
		});
	}

	protected void createPendingIntent() {
		// Created once and then reused. SINGLE_TOP with CLEAR_TOP delivers tag intents to the
		// running activity through onNewIntent, and FLAG_MUTABLE lets the system add the tag
		// extras.
		if (pendingIntent == null) {
			final Activity activity = getActivity();
			Intent intent = new Intent(activity, activity.getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
		}
	}

	protected String[][] getTechLists() {
		return techLists.toArray(new String[0][0]);
	}


	protected void showSettings(CallbackContext context) {
		// ACTION_NFC_SETTINGS exists from API level 16; older devices fall back to the wireless
		// settings screen.
		if (Build.VERSION.SDK_INT >= 16) {
			Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
			getActivity().startActivity(intent);
		} else {
			Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			getActivity().startActivity(intent);
		}
		context.success();
	}




	public void tagSuccess(JsonMap m) throws Exception {
		sendEvent("tag-success", m);
	}



	public void finishSuccess() {
		super.finishSuccess();
	}

	/**
	 * A null intent yields null through the caught exception; tagToJSON uses this as its null
	 * check.
	 */
	static String actionIntent(Intent intent) {
		try {
			return intent.getAction();
		} catch (NullPointerException e) {
			return null;
		}
	}

	@Override
	public void eventExtra(JsonMap m) {
		m.put("tag", tagToJSON(savedIntent))
			.put("event", currentArgs.optJSONObject("event"));
	}

	/**
	 * Gives {"id":"","types":[]} when the intent is null, has no action or has no tag. For id
	 * bytes {0x01, 0x02} the id is "0201".
	 */
	static JSONObject tagToJSON(Intent savedIntent) {
		JsonMap m = JsonMap.create();
		String id = "";
		JSONArray types = new JSONArray();
		if (actionIntent(savedIntent) != null) {
			android.nfc.Tag tag = savedIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (tag != null) {
				id = byteArrayToString(tag.getId());
				types = new JSONArray(Arrays.asList(tag.getTechList()));
			}
		}
		m.put("id", id).put("types", types);
		return m.toJson();
	}

	/**
	 * Bytes keep their sign, so 0xFF becomes -1.
	 */
	static JSONArray byteArrayToJSON(byte[] bytes) {
		JSONArray jsArray = new JSONArray();
		for (byte b : bytes)
			jsArray.put((int) b);
		return jsArray;
	}

	static String byteArrayToString(byte[] bytes) {
		String hexString = "";
		int length = bytes.length - 1;
		for (int i = length; i >= 0; i--) {
			hexString += String.format("%02X", bytes[i]);
		}
		return hexString;
	}

	/**
	 * Probes with a fresh adapter built from the saved intent; with no usable tag technology it
	 * returns false.
	 */
	public boolean present() {
		Logger.e(TAG,"PRESENT TAG CHECK");
		return new MifareAdapter(savedIntent).check();
	}
}
