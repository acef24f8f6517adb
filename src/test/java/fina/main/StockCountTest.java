/*
 * Exercises the stock count screens end to end. InventoriesActivity starts InventoryNewActivity,
 * which takes barcodes, gets quantities from CalculatorActivity and products from
 * ProductsActivity, and writes rows to GeneralDocs, InventoryRest and InventoryFlow; the list
 * later sends the count to the AccountingService. setUp starts the service, syncs products and
 * books into the app's base and only then begins recording media players, so every test starts
 * with the same catalogue and no sound yet. Activity results are handed back by hand with
 * receiveResult, and checks read the base directly through DataFuncs queries.
 */
package fina.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import data.DataFuncs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import sync.Sync;

@RunWith(RobolectricTestRunner.class)
public class StockCountTest {
	/**
	 * The app's own base, which the activities also write to, so rows they save show up in the
	 * test's queries.
	 */
	private DataFuncs base;
	/**
	 * Players created after setUp, in creation order; index 0 is the first sound a test makes.
	 */
	private List<ShadowMediaPlayer> players;

	@Before
	public void setUp() throws Exception {
		base = ServiceFixture.start();
		Sync sync = new Sync(RuntimeEnvironment.getApplication(), base);
		// Both syncs must succeed, because every test relies on the synced products, groups and
		// stores.
		assertTrue(sync.onSyncProducts() && sync.onSyncBooks());
		players = ServiceFixture.recordSounds();
	}

	@After
	public void tearDown() {
		ServiceFixture.stop();
	}

	@Test
	public void countsAGroupInAStoreAndSendsTheCount() {
		Activity list = Robolectric.buildActivity(InventoriesActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.action_operation_new);
		// The intent from the menu is kept so that it can later be returned to the list as the
		// count's result.
		Intent toNew = shadowOf(list).getNextStartedActivityForResult().intent;
		InventoryNewActivity count = newCount(toNew, 1, 12);
		// The count just saved is the newest GeneralDocs row.
		long id = base.getIntegerValue("SELECT MAX(_id) FROM GeneralDocs", null);
		// Saving switches to tab2 and records each product's rest for the group in InventoryRest,
		// including a product whose rest is 0.
		assertEquals("tab2", ((TabHost) count.findViewById(R.id.tabHost)).getCurrentTabTag());
		assertEquals("104:30.0 105:15.5 106:0.0 ", rows("SELECT product_id,rest FROM InventoryRest WHERE general_id=" + id));

		// A scan counts one unit, so the status is counted minus rest: 1 - 30 = -29.
		scan(count, "4860001000042");
		assertEquals("რძე 1ლ", text(count, R.id.txtProductTitle));
		assertEquals("30", text(count, R.id.editTextRestQuantity));
		assertEquals("-29", text(count, R.id.txtRestStatus));

		// the calculator changes the last quantity: 30
		count.btnQuantity_Click(null);
		// Keys C, 3, 0 and OK give 30; returning the calculator's result intent replaces the last
		// quantity, so the status becomes 30 - 30 = 0.
		Intent toCalc = shadowOf(count).getNextStartedActivityForResult().intent;
		Activity calc = Robolectric.buildActivity(CalculatorActivity.class, toCalc).setup().get();
		for (int b : new int[] { R.id.calc_btn_c, R.id.calc_btn_3, R.id.calc_btn_0, R.id.calc_btn_ok })
			calc.findViewById(b).performClick();
		shadowOf(count).receiveResult(toCalc, Activity.RESULT_OK, shadowOf(calc).getResultIntent());
		assertEquals("0", text(count, R.id.txtRestStatus));

		// a product picked from the count's list, found by search
		count.btnAddProduct_Click(null);
		Intent toProducts = shadowOf(count).getNextStartedActivityForResult().intent;
		ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class, toProducts).setup().get();
		// Idle lets the product list's loading task finish before its rows are read.
		ServiceFixture.idle();
		ListView lv = (ListView) products.findViewById(R.id.lvProducts);
		assertEquals("30", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.txtProductListRest)).getText().toString()); // 104's rest in this count
		// Searching leaves one product, and picking it returns it to the count through the result
		// intent.
		products.onQueryTextChange("მაწონი");
		ServiceFixture.idle();
		assertEquals(1, lv.getAdapter().getCount());
		shadowOf(lv).performItemClick(0);
		shadowOf(count).receiveResult(toProducts, Activity.RESULT_OK, shadowOf(products).getResultIntent());
		// InventoryFlow now holds 104 at the calculator's 30 and 106 at 1 from the pick.
		assertEquals("104:30.0 106:1.0 ", rows("SELECT product_id,current_rest FROM InventoryFlow WHERE general_id=" + id));

		// send from the list: the stand-in takes it and the row shows as sent
		shadowOf(list).receiveResult(toNew, Activity.RESULT_OK, null);
		ServiceFixture.idle();
		ListView lvList = (ListView) list.findViewById(R.id.lvInventories);
		assertEquals(1, lvList.getAdapter().getCount());
		String printed = pickInList(lvList, 1);
		assertTrue(printed, printed.startsWith("SetInventory ") && printed.contains("\"group_id\":12")
				&& printed.contains("\"p_id\":104") && printed.contains("\"rst\":30"));
		// Once sent, the document's status is 1 and its row shows a status image.
		assertEquals(1, base.getIntegerValue("SELECT status FROM GeneralDocs WHERE _id=" + id, null));
		assertTrue(((android.widget.ImageView) lvList.getAdapter().getView(0, null, lvList)
				.findViewById(R.id.imgInventoryListStatus)).getDrawable() != null);

		// a sent count opens read-only: a scan adds nothing
		pickInList(lvList, 0);
		InventoryNewActivity sent = Robolectric.buildActivity(InventoryNewActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		scan(sent, "4860001000042");
		assertEquals(2, base.getIntegerValue("SELECT COUNT(*) FROM InventoryFlow WHERE general_id=" + id, null));
	}

	@Test
	public void aNewCountNeedsAGroupAndAStore() {
		// With no group chosen, saving from the menu shows the group toast.
		InventoryNewActivity count = Robolectric.buildActivity(InventoryNewActivity.class,
				new Intent().putExtra("id", 0L)).setup().get();
		shadowOf(count).clickMenuItem(R.id.action_inventorynew_save);
		assertEquals(count.getString(R.string.jgufi_ar_aris_archeuli), ShadowToast.getTextOfLatestToast());

		// With Stores emptied, no spinner row has id 0, so no store is selected and saving shows
		// the store toast; no GeneralDocs row is written.
		base.DeleteTableData("Stores");
		newCount(new Intent().putExtra("id", 0L), 0, 12);
		assertEquals(count.getString(R.string.sacxobi_ar_aris_archeuli), ShadowToast.getTextOfLatestToast());
		assertEquals(0, base.getIntegerValue("SELECT COUNT(*) FROM GeneralDocs", null));
	}

	@Test
	public void aScanFindsOneProductOffersAChoiceOrSoundsAnError() {
		InventoryNewActivity count = newCount(new Intent().putExtra("id", 0L), 1, 12);
		// A partial barcode matches three products and opens a choice; the loop finds the item
		// ending in (2003) and picks it.
		scan(count, "48600010000");
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, choice.getItems().length);
		int pick = 0;
		while (!choice.getItems()[pick].toString().endsWith("(2003)"))
			pick++;
		choice.clickOnItem(pick);
		assertEquals("მაწონი 0.5კგ", text(count, R.id.txtProductTitle));

		// An unknown barcode shows the not-found toast and starts the barcode_error_2 sound;
		// InventoryFlow keeps only the earlier pick, 106 at 1.
		scan(count, "4860009999999");
		assertEquals(count.getString(R.string.axnishnuli_shtrixkodit_saqoneli_ver_moidzebna), ShadowToast.getTextOfLatestToast());
		assertEquals(R.raw.barcode_error_2, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals("106:1.0 ", rows("SELECT product_id,current_rest FROM InventoryFlow"));
	}

	@Test
	public void withThePluSettingAWeightBarcodeGivesTheProductAndItsWeight() {
		// With settings_key_plu_find on, the scan is read as a weight barcode: product 105 with
		// quantity 1.25, and status 1.25 - 15.5 = -14.25.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("settings_key_plu_find", true).commit();
		InventoryNewActivity count = newCount(new Intent().putExtra("id", 0L), 1, 12);
		scan(count, "2200123012505");
		assertEquals("ყველი იმერული", text(count, R.id.txtProductTitle));
		assertEquals("1.25", text(count, R.id.editTextCurQuantity));
		assertEquals("-14.25", text(count, R.id.txtRestStatus));
		assertEquals("105:1.25 ", rows("SELECT product_id,current_rest FROM InventoryFlow"));
	}

	@Test
	public void theResultFiltersListTheirRows() {
		InventoryNewActivity count = newCount(new Intent().putExtra("id", 0L), 1, 12);
		int id = base.getIntegerValue("SELECT MAX(_id) FROM GeneralDocs", null);
		// Rows added by hand: 104 counted 30 against rest 30, 106 counted 2 against rest 0, and
		// 105 left uncounted against rest 15.5.
		base.InsertInventoryFlow(id, 104, 30.0);
		base.InsertInventoryFlow(id, 106, 2.0);
		((TabHost) count.findViewById(R.id.tabHost)).setCurrentTabByTag("tab3");
		Spinner filter = (Spinner) count.findViewById(R.id.spinnerResult);
		ListView lv = (ListView) count.findViewById(R.id.lvInventoryResult);
		// Expected ids for each filter index: 0 lists all, 1 the counted rows, 2 the uncounted
		// one, 3 only 106, and 4 the two whose count differs from their rest.
		long[][] expected = { { 106, 104, 105 }, { 106, 104 }, { 105 }, { 106 }, { 106, 105 } };
		// Counting down makes each setSelection a real change from the one before, including the
		// last, index 0, which is the spinner's starting selection.
		for (int i = 4; i >= 0; i--) {
			filter.setSelection(i);
			ServiceFixture.idle();
			ListAdapter a = lv.getAdapter();
			long[] ids = new long[a.getCount()];
			for (int r = 0; r < ids.length; r++)
				ids[r] = a.getItemId(r);
			assertArrayEquals("filter " + i, expected[i], ids);
		}
	}

	// picks the store and the group as a user does and saves from the menu
	private InventoryNewActivity newCount(Intent intent, long storeId, long groupId) {
		InventoryNewActivity count = Robolectric.buildActivity(InventoryNewActivity.class, intent).setup().get();
		Spinner stores = (Spinner) count.findViewById(R.id.spinnerStore);
		// Selects the spinner row whose item id equals storeId; if none matches, the selection is
		// left unchanged.
		for (int i = 0; i < stores.getCount(); i++)
			if (stores.getAdapter().getItemId(i) == storeId)
				stores.setSelection(i);
		count.findViewById(R.id.txtProductGroup).performClick();
		AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter a = groups.getListView().getAdapter();
		int pick = 0;
		// Finds the group by item id in the dialog's adapter, not by its position.
		while (a.getItemId(pick) != groupId)
			pick++;
		shadowOf(groups).clickOnItem(pick);
		shadowOf(count).clickMenuItem(R.id.action_inventorynew_save);
		// Idle lets any task started by the save finish before the caller checks the result.
		ServiceFixture.idle();
		return count;
	}

	private static void scan(Activity a, String barcode) {
		EditText edit = (EditText) a.findViewById(R.id.editTextBarcode);
		edit.setText(barcode);
		// Only an Enter key-down is dispatched; the barcode field acts on that alone.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	// taps the row, picks the menu entry and gives back what the stand-in printed meanwhile
	private static String pickInList(ListView lv, int entry) {
		// System.out is swapped for a buffer while the row is picked, because the service prints
		// the calls it receives; finally restores the old stream even if a click throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// Always taps row 0, then the given entry in the menu dialog it opens.
			shadowOf(lv).performItemClick(0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
			ServiceFixture.idle();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String rows(String sql) {
		// ORDER BY 1 sorts rows by product id; each row prints as id:value using Java's double
		// text, e.g. 30.0.
		android.database.Cursor c = base.getCursor(sql + " ORDER BY 1");
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(c.getInt(0)).append(':').append(c.getDouble(1)).append(' ');
		c.close();
		return s.toString();
	}
}
