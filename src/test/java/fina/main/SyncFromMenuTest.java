/*
 * Runs the sync dialog from MainActivity's menu against the AccountingService and checks which
 * tables it fills, the result toast, and how a failed call stops the task. syncFromMenu ticks the
 * chosen kinds by their position in the dialog and confirms. Because AsyncTasks run inline, after
 * idle the toast and the base already show the finished sync. Each test starts its own service,
 * and the base is read back through DataFuncs counts and single values.
 */
package fina.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import data.DataFuncs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AccountingService;

@RunWith(RobolectricTestRunner.class)
public class SyncFromMenuTest {

	@After
	public void tearDown() {
		ServiceFixture.stop();
	}

	/** Main menu → sync, checks the given kinds in order and runs the task. */
	private static MainActivity syncFromMenu(int... kinds) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Position 7 of the main list opens the sync dialog.
		shadowOf((ListView) activity.findViewById(R.id.lvMain)).performItemClick(7);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Each given kind is clicked once, in the order passed.
		for (int kind : kinds)
			shadowOf(dialog).clickOnItem(kind);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServiceFixture.idle();
		return activity;
	}

	private static int count(DataFuncs base, String table) {
		return base.getIntegerValue("SELECT COUNT(*) FROM " + table, null);
	}

	@Test
	public void syncFillsCustomersProductsBooksAndCompany() throws Exception {
		DataFuncs base = ServiceFixture.start();
		// Ticking kinds 0 to 3 must fill customers, products with their groups, barcodes and
		// prices, the books, the PLU prefix and Company, with counts matching the service's data.
		MainActivity activity = syncFromMenu(0, 1, 2, 3);
		assertEquals(activity.getString(R.string.sinqronizacia_shesrulda), ShadowToast.getTextOfLatestToast());
		assertEquals(4, count(base, "Customers"));
		assertEquals("ი/მ გიორგი ბერიძე", base.getStringValue("SELECT name FROM Customers WHERE code=?", new String[] {"01001012345"}));
		assertEquals(5, count(base, "ProductGroups"));
		assertEquals(9, count(base, "Products"));
		assertEquals(9, count(base, "ProductsBarcodes"));
		assertEquals(21, count(base, "ProductPrices"));
		// Product 101's rest comes back from the query as the text "154".
		assertEquals("154", base.getStringValue("SELECT rest FROM Products WHERE _id=101", null));
		assertEquals(3, count(base, "Prices"));
		assertEquals(3, count(base, "Stores"));
		assertEquals(2, count(base, "Staffs"));
		assertEquals(2, count(base, "Cashes"));
		assertEquals(2, count(base, "SubCodes"));
		assertEquals(2, count(base, "Departments"));
		assertEquals("22", base.getParamValue("PLU_Prefix"));
		assertEquals("400000001", base.getStringValue("SELECT code FROM Company", null));
	}

	// a version 13 base that already has version 14's column still gets version 15's
	@Test
	public void upgradeRunsTheStepsAfterOneThatFails() throws Exception {
		DataFuncs base = ServiceFixture.start();
		// With Products.rest dropped and the base marked version 13, the product sync can store
		// 154 only if the upgrade steps after 13 put rest back.
		base.mDataBase.execSQL("ALTER TABLE Products DROP COLUMN rest");
		base.mDataBase.setVersion(13);
		syncFromMenu(1);
		assertEquals("154", base.getStringValue("SELECT rest FROM Products WHERE _id=101", null));
	}

	// customers fail (the service has none to give), products would succeed: the task stops
	@Test
	public void failedCallShowsTheFailureToastAndStops() throws Exception {
		DataFuncs base = ServiceFixture.start();
		// Restarts the service with a copy of stubs/data.json that has no Customers, on a new port
		// written to servicePort; the temp file is deleted when the JVM exits.
		ServiceFixture.service.stop();
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
		data.remove("Customers");
		File file = File.createTempFile("data", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		ServiceFixture.service = new AccountingService(0, file.getPath());
		ServiceFixture.service.start();
		base.setParamValue("servicePort", String.valueOf(ServiceFixture.service.getPort()));

		// Kinds 0 and 1 are ticked; the customer call fails, the failure toast shows and Products
		// stays empty because the task stops.
		MainActivity activity = syncFromMenu(0, 1);
		assertEquals(activity.getString(R.string.sinqronizacia_ver_shesrulda), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(base, "Products"));
	}
}
