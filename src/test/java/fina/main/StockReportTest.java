/*
 * Checks the rest-by-stores report that opens from ReportsActivity. setUp syncs products and books
 * from the AccountingService. A barcode typed in the report then lists each store's rest, a store
 * picked in the spinner narrows that to one row, and an unknown barcode gives a toast and a sound.
 * The scan helper reads the report's adapter rows as maps with store_name and rest keys.
 */
package fina.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import data.DataFuncs;

import fina.reports.RestByStoresActivity;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import sync.Sync;

@RunWith(RobolectricTestRunner.class)
public class StockReportTest {
	private List<ShadowMediaPlayer> players;

	@Before
	public void setUp() throws Exception {
		DataFuncs base = ServiceFixture.start();
		Sync sync = new Sync(RuntimeEnvironment.getApplication(), base);
		assertTrue(sync.onSyncProducts() && sync.onSyncBooks());
		// Recording starts after the syncs, so index 0 is the first player the report creates.
		players = ServiceFixture.recordSounds();
	}

	@After
	public void tearDown() {
		ServiceFixture.stop();
	}

	@Test
	public void aScannedBarcodeShowsTheRestInEveryStoreOrTheChosenOne() {
		Activity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
		// Report row 0 starts RestByStoresActivity, which is built from that exact intent.
		shadowOf((ListView) reports.findViewById(R.id.lv_reports)).performItemClick(0);
		Activity rests = Robolectric.buildActivity(RestByStoresActivity.class,
				shadowOf(reports).getNextStartedActivity()).setup().get();

		// With the spinner at its starting position, all three stores are listed in synced order.
		assertEquals("მთავარი საწყობი=120.0 მაღაზია ვაკე=24.0 მაღაზია საბურთალო=10.0 ", scan(rests, "4860001000011"));
		assertEquals("მინერალური წყალი 0.5ლ", ((TextView) rests.findViewById(R.id.txtProductTitle)).getText().toString());

		((Spinner) rests.findViewById(R.id.spinnerStore)).setSelection(2);
		assertEquals("მაღაზია ვაკე=3.25 ", scan(rests, "4860001000059"));

		// An unknown barcode shows the not-found toast and starts the first recorded sound.
		scan(rests, "4860009999999");
		assertEquals(rests.getString(R.string.axnishnuli_shtrixkodit_saqoneli_ver_moidzebna), ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	// scans at the barcode field and gives the listed rows as "store=rest "
	private static String scan(Activity a, String barcode) {
		EditText edit = (EditText) a.findViewById(R.id.editTextBarcode);
		edit.setText(barcode);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Idle lets the lookup finish before the list is read.
		ServiceFixture.idle();
		ListAdapter rows = ((ListView) a.findViewById(R.id.lv)).getAdapter();
		StringBuilder s = new StringBuilder();
		// The adapter may still be null when nothing was listed; then an empty string is returned.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
			s.append(row.get("store_name")).append('=').append(row.get("rest")).append(' ');
		}
		return s.toString();
	}
}
