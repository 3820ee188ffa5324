/*
 * Offers the current tab's URL to a nearby device over NFC push. enableNfcPush registers a new
 * instance as the push-message callback when the device has an NFC adapter. disableNfcPush
 * unregisters it only after such a registration. On each push request, createNdefMessage builds a
 * URI record from the current tab's URL, or returns null while "_nfcpushallowed" is off.
 */
package unnamed;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

import com.syvofen.nakedbrowserpro.NakedBrowserProActivity;

public final class NfcPushHelper implements NfcAdapter.CreateNdefMessageCallback {
	/**
	 * Static flag shared by both static methods, so disabling does nothing unless an enable call
	 * found an adapter.
	 */
	private static boolean callbackRegistered = false;

	public NfcPushHelper() {
	}

	public static void enableNfcPush(NakedBrowserProActivity activity) {
		NfcAdapter nfcadapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
		if(nfcadapter != null) {
			callbackRegistered = true;
			nfcadapter.setNdefPushMessageCallback(new NfcPushHelper(), activity);
			return;
		} else {
			return;
		}
	}

	public static void disableNfcPush(NakedBrowserProActivity activity) {
		if(callbackRegistered) {
			NfcAdapter nfcadapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
			if(nfcadapter != null) {
				nfcadapter.setNdefPushMessageCallback(null, activity);
				callbackRegistered = false;
				return;
			} else {
				return;
			}
		} else {
			return;
		}
	}

	public NdefMessage createNdefMessage(NfcEvent nfcevent) {
		NdefMessage ndefmessage;

		try {
			if(NakedBrowserProActivity.prefs.getBoolean("_nfcpushallowed", false)) {
				ndefmessage = new NdefMessage(NdefRecord.createUri(NakedBrowserProActivity.currentTab.url));
			} else {
				ndefmessage = null;
			}
		} catch(IllegalArgumentException e) {
			return null;
		}
		return ndefmessage;

	}
}
