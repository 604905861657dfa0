/*
 * Checks the NFC push invite. With NFC hardware and the NFC feature reported, the activity
 * registers an NDEF push callback. The callback builds nothing until a last table id is stored,
 * then returns a JSON invite record followed by a record holding the package name. Handing that
 * message back through a new intent reaches the engine as one pn_received Lua handler call
 * carrying the same JSON.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Loopers.waitFor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class BeamTest {
    @Test
    public void theBeamedInviteCarriesTheTableAndAReceivedOneTakesThePlayerThere() throws Exception {
        EngineStub.clear();
        // Both the hardware flag and the system feature are set so the default adapter exists and
        // the activity registers its callback during setup.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<eldorado> controller = Robolectric.buildActivity(eldorado.class).setup();
        NfcAdapter.CreateNdefMessageCallback beam = shadowOf(NfcAdapter.getDefaultAdapter(controller.get())).getNdefPushMessageCallback();

        // No table id is stored yet, so there is nothing to beam and the callback returns null.
        assertNull(beam.createNdefMessage(null));
        DefaultsManager.setAppString("pref.last_table_id", "42");
        NdefMessage invite = beam.createNdefMessage(null);
        String payload = "{\"extra\":{\"k\":\"go_to_table\",\"v\":{\"t\":42},\"t\":\"beam\"}, \"origin\":\"beam\"}";
        // The stored string "42" goes out as the number 42 under "t".
        assertEquals(payload, new String(invite.getRecords()[0].getPayload()));
        assertEquals("com.tellenix.eldorado.sku2", new String(invite.getRecords()[1].getPayload()));

        // newIntent delivers the discovered message as onNewIntent would; the engine call happens
        // asynchronously, hence the wait.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {invite}));
        waitFor("the invite", () -> !EngineStub.calls("callLuaHandlerNative").isEmpty());
        assertEquals("[pn_received|" + payload + "]", EngineStub.calls("callLuaHandlerNative").toString());
    }
}
