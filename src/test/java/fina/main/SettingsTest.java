/*
 * Drives the settings flow through MainActivity and SettingsActivity under Robolectric, against an
 * AccountingService that ServiceFixture starts on a free port. Each test builds its activities
 * fresh and acts as a user would, with list clicks, dialog text and the positive button. After
 * each action it calls ServiceFixture.idle(), so queued main-looper work, including AsyncTasks
 * that the fixture runs inline, has finished before anything is asserted. Synced lists must be in
 * the base before SettingsActivity builds its fragment, so the first test syncs books before it
 * opens the screen.
 */
package fina.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import data.DataFuncs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sync.Sync;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Runs after every test, including the one that never starts the service; ServiceFixture.stop
	 * checks for a null service first.
	 */
	@After
	public void tearDown() {
		ServiceFixture.stop();
	}

	/** Main menu → settings, types the password and confirms the dialog. */
	private static AlertDialog typePassword(MainActivity activity, String password) {
		// Position 8 of the main list opens the password dialog, so this helper depends on the
		// order of the main menu.
		shadowOf((ListView) activity.findViewById(R.id.lvMain)).performItemClick(8);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		// Confirming and then idling lets the button's handler and any work it posts run, so the
		// caller can check the dialog and the started activity right away.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServiceFixture.idle();
		return dialog;
	}

	/**
	 * Idles first because the fragment transaction may still be queued on the main looper right
	 * after setup; the fragment is found by the content container id.
	 */
	private static PreferenceFragment fragment(SettingsActivity activity) {
		ServiceFixture.idle();
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * The position counts rows of the fragment's preference list, so 0 and 1 depend on the order
	 * of preferences on the settings screen.
	 */
	private static void clickEntry(PreferenceFragment fragment, int position) {
		shadowOf((ListView) fragment.getView().findViewById(android.R.id.list)).performItemClick(position);
		ServiceFixture.idle();
	}

	/**
	 * Assumes the key names a ListPreference; another preference type would fail the cast.
	 */
	private static CharSequence[] entries(PreferenceFragment fragment, String key) {
		return ((ListPreference) fragment.findPreference(key)).getEntries();
	}

	@Test
	public void passwordOpensSettingsWithTheSyncedListsAndTheDatabasesEntry() throws Exception {
		// Books are synced first so that stores, staff and cashes are already in the base when the
		// fragment fills its lists; start() also points the base at the service.
		assertTrue(new Sync(RuntimeEnvironment.getApplication(), ServiceFixture.start()).onSyncBooks());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		typePassword(main, "fina");
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

		// Builds the settings screen from the exact intent MainActivity started, so any extras it
		// carries reach the activity.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		PreferenceFragment fragment = fragment(settings);
		// The store and in-store preferences list the same three stores in synced order, and their
		// entry values are the ids 1, 2 and 3.
		String[] stores = {"მთავარი საწყობი", "მაღაზია ვაკე", "მაღაზია საბურთალო"};
		assertArrayEquals(stores, entries(fragment, "settings_key_store"));
		assertArrayEquals(stores, entries(fragment, "settings_key_in_store"));
		assertArrayEquals(new String[] {"ნინო კაპანაძე", "დავით ლომიძე"}, entries(fragment, "settings_key_staff"));
		assertArrayEquals(new String[] {"მთავარი სალარო", "ვაკის სალარო"}, entries(fragment, "settings_key_cash"));
		assertArrayEquals(new String[] {"1", "2", "3"}, ((ListPreference) fragment.findPreference("settings_key_store")).getEntryValues());

		// Row 1 of the preference list starts DataBaseAddActivity.
		clickEntry(fragment, 1);
		next = shadowOf(settings).getNextStartedActivity();
		assertEquals(DataBaseAddActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void wrongPasswordOnlyClosesTheDialog() {
		// No service is needed here: a password one character short closes the dialog and starts
		// no activity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = typePassword(main, "fin");
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void serverDialogPointsSyncAtTheService() throws Exception {
		// Keeps the port the fixture assigned, then blanks all three connection params so that the
		// first company sync is shown to fail without them.
		DataFuncs base = ServiceFixture.start();
		String port = base.getParamValue("servicePort");
		base.setParamValue("serviceAddr", "");
		base.setParamValue("servicePort", "");
		base.setParamValue("companyCode", "");
		assertFalse(new Sync(RuntimeEnvironment.getApplication(), base).onSyncCompany());

		PreferenceFragment fragment = fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get());
		// Row 0 of the preference list opens the server dialog, whose address, port and code
		// fields are then filled in.
		clickEntry(fragment, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.txtSettServerName)).setText("127.0.0.1");
		((EditText) dialog.findViewById(R.id.txtSettServerPort)).setText(port);
		((EditText) dialog.findViewById(R.id.txtSettServerUnique)).setText("shop7");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServiceFixture.idle();

		// After the dialog is confirmed and the looper idled, companyCode holds the typed code,
		// and the sync works again with the typed address and port.
		assertEquals("shop7", base.getParamValue("companyCode"));
		assertTrue(new Sync(RuntimeEnvironment.getApplication(), base).onSyncCompany());
		assertEquals("400000001", base.getStringValue("SELECT code FROM Company", null));
	}
}
