package fina.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import data.DataFuncs;
import fina.barcodeprint.BarcodeProductsActivity;
import fina.main.R;
import fina.main.ServiceFixture;
import sync.Sync;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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

/** Fixed-asset inventory: its four entries against the stand-in service, and the refusals. */
@RunWith(RobolectricTestRunner.class)
public class FixedAssetInventoryTest {
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream out;
	private DataFuncs base;
	private Intent lastStarted;
	private int sounds;

	@Before
	public void setUp() throws Exception {
		out = System.out;
		// the error sound: the host plays any data source, counting the players made
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds++;
			return new ShadowMediaPlayer.MediaInfo();
		});
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		base = ServiceFixture.start();
		Sync sync = new Sync(RuntimeEnvironment.getApplication(), base);
		assertTrue(sync.onSyncProducts() && sync.onSyncBooks());
	}

	@After
	public void tearDown() {
		ServiceFixture.stop();
		System.setOut(out);
		out.print(printed);
	}

	@Test
	public void assignedInventoryIsBuiltEditedSentAndDeleted() throws Exception {
		SetInventoriesActivity list = openEntry(0, SetInventoriesActivity.class);
		SetInventoryActivity doc = newDoc(list, SetInventoryActivity.class);
		// opening the screen loads the inventory barcodes, numbered 1..n as received
		assertEquals(3, num("SELECT _id FROM InventoryBarcodes WHERE barcode=?", "100003"));
		pickGroup(doc);
		saveHeader(doc);
		int id = num("SELECT MAX(_id) FROM GeneralDocs");
		addProduct(doc, "OS-02", "200002");
		assertEquals(202, num("SELECT product_id FROM InventoryInventoryFlow WHERE general_id=? AND barcode=?", id, "200002"));

		shadowOf(list).receiveResult(lastStarted, Activity.RESULT_OK, null);
		rowAction(list, R.id.lvSetInventories, 0);
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(id, edit.getLongExtra("id", -1));
		SetInventoryActivity opened = Robolectric.buildActivity(SetInventoryActivity.class, edit).setup().get();
		assertEquals("ოფისის ტექნიკა", ((TextView) opened.findViewById(R.id.txtProductGroup)).getText().toString());
		assertEquals(1, ((ListView) opened.findViewById(R.id.lvInventoryDeal)).getAdapter().getCount());

		rowAction(list, R.id.lvSetInventories, 1);
		assertSent("SetSetInventory", "\"store_id\":2", "\"type\":0", "\"inv_staff_id\":2", "\"group_id\":41",
				"{\"p_id\":202,\"b_c\":\"200002\"}");
		assertEquals(1, num("SELECT status FROM GeneralDocs WHERE _id=?", id));
		rowAction(list, R.id.lvSetInventories, 2);
		assertEquals(0, num("SELECT COUNT(*) FROM GeneralDocs WHERE _id=?", id));
	}

	@Test
	public void handedOverInventoryIsScannedSentAndDeleted() throws Exception {
		// the inventory barcodes as the assigned-inventory screen loads them
		assertTrue(new Sync(RuntimeEnvironment.getApplication(), base).setInventoryInventoryBarcodes());
		TransferInventoriesActivity list = openEntry(1, TransferInventoriesActivity.class);
		TransferInventoryActivity doc = newDoc(list, TransferInventoryActivity.class);
		saveHeader(doc);
		int id = num("SELECT MAX(_id) FROM GeneralDocs");
		scan(doc, R.id.editTextBarcode, "100003");
		assertEquals(202, num("SELECT product_id FROM InventoryInventoryFlow WHERE general_id=? AND barcode=?", id, "100003"));
		assertEquals(1, ((ListView) doc.findViewById(R.id.lvInventoryDeal)).getAdapter().getCount());

		shadowOf(list).receiveResult(lastStarted, Activity.RESULT_OK, null);
		// reopened, it shows its own header
		rowAction(list, R.id.lvTransferInventories, 0);
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		TransferInventoryActivity opened = Robolectric.buildActivity(TransferInventoryActivity.class, edit).setup().get();
		assertEquals(2, ((Spinner) opened.findViewById(R.id.spinnerDepartment)).getSelectedItemId());
		assertEquals(2, ((Spinner) opened.findViewById(R.id.spinnerStaff)).getSelectedItemId());
		rowAction(list, R.id.lvTransferInventories, 1);
		assertSent("SetSetInventory", "\"store_id\":2", "\"type\":1", "\"inv_staff_id\":2", "{\"p_id\":202,\"b_c\":\"100003\"}");
		assertEquals(1, num("SELECT status FROM GeneralDocs WHERE _id=?", id));
		rowAction(list, R.id.lvTransferInventories, 2);
		assertEquals(0, num("SELECT COUNT(*) FROM GeneralDocs WHERE _id=?", id));
	}

	@Test
	public void inventoryCountLooksUpEachBarcodeAndIsSentAndDeleted() throws Exception {
		assertTrue(new Sync(RuntimeEnvironment.getApplication(), base).setInventoryInventoryBarcodes());
		InvInventoriesActivity list = openEntry(2, InvInventoriesActivity.class);
		InvInventoryActivity doc = newDoc(list, InvInventoryActivity.class);
		saveHeader(doc);
		int id = num("SELECT MAX(_id) FROM GeneralDocs");
		scan(doc, R.id.editTextBarcode, "100003");
		assertEquals("პრინტერი", text(doc, R.id.txtName));
		assertEquals("ბუღალტერია", text(doc, R.id.txtDepartment));
		assertEquals("დავით ლომიძე", text(doc, R.id.txtStaff));
		assertEquals("2021-09-01", text(doc, R.id.txtExplDate));
		// the row keeps the stand-in's barcode number and holder beside the document's department and staff
		assertEquals(1, num("SELECT COUNT(*) FROM InventoryInventarizationFlow WHERE general_id=? AND inventory_barcode_id=3"
				+ " AND department_id=2 AND staff_id=2 AND real_department_id=1 AND real_staff_id=2", id));
		assertEquals(1, ((ListView) doc.findViewById(R.id.lvInventoryDeal)).getAdapter().getCount());
		// a second scan, deleted from the counts list, leaves this document's first row alone
		scan(doc, R.id.editTextBarcode, "100004");
		shadowOf((ListView) doc.findViewById(R.id.lvInventoryDeal)).performItemClick(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // delete
		assertEquals("3", base.getStringValue("SELECT group_concat(inventory_barcode_id) FROM InventoryInventarizationFlow WHERE general_id=" + id, null));

		shadowOf(list).receiveResult(lastStarted, Activity.RESULT_OK, null);
		rowAction(list, R.id.lvInvInventories, 1);
		assertSent("SetInvInventory", "\"store_id\":2", "\"staff_id\":2", "\"inventory_barcode_id\":3", "\"real_department_id\":1");
		assertEquals(1, num("SELECT status FROM GeneralDocs WHERE _id=?", id));
		rowAction(list, R.id.lvInvInventories, 2);
		assertEquals(0, num("SELECT COUNT(*) FROM GeneralDocs WHERE _id=?", id));

		// a count with no rows yet is sent as a whole document too
		saveHeader(newDoc(list, InvInventoryActivity.class));
		shadowOf(list).receiveResult(lastStarted, Activity.RESULT_OK, null);
		rowAction(list, R.id.lvInvInventories, 1);
		assertEquals(1, num("SELECT status FROM GeneralDocs WHERE _id=(SELECT MAX(_id) FROM GeneralDocs)"));
	}

	@Test
	public void inventoryInfoShowsAScannedBarcodeOrRefusesAnUnknownOne() {
		InventoryInfoActivity info = openEntry(3, InventoryInfoActivity.class);
		scan(info, R.id.editBarcode, "100004");
		assertEquals("საოფისე მაგიდა", text(info, R.id.txtName));
		assertEquals("OS-03", text(info, R.id.txtCode));
		assertEquals("გაყიდვები", text(info, R.id.txtDepartment));
		assertEquals("ნინო კაპანაძე", text(info, R.id.txtStaff));
		assertEquals("2020-05-20", text(info, R.id.txtExplDate));

		scan(info, R.id.editBarcode, "999999");
		assertEquals("შეყვანილი შტრიხკოდით ინვენტარი ვერ მოიძებნა", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(info, R.id.txtName));
		assertEquals(1, sounds);
	}

	@Test
	public void saveAndRepeatRefusals() {
		// assigned inventory: no group, no save
		SetInventoryActivity set = open(SetInventoryActivity.class);
		shadowOf(set).clickMenuItem(R.id.action_inventorynew_save);
		assertEquals(set.getString(R.string.jgufi_ar_aris_archeuli), ShadowToast.getTextOfLatestToast());
		assertEquals(0, num("SELECT COUNT(*) FROM GeneralDocs"));
		// the same product, the same typed barcode, or a known inventory barcode is refused
		pickGroup(set);
		saveHeader(set);
		addProduct(set, "OS-02", "200002");
		addProduct(set, "OS-02", "200009");
		assertEquals("საქონელი უკვე დამატებულია", ShadowToast.getTextOfLatestToast());
		addProduct(set, "OS-01", "200002");
		assertEquals("შტრიხკოდი უკვე დამატებულია", ShadowToast.getTextOfLatestToast());
		addProduct(set, "OS-01", "100001");
		assertEquals("შტრიხკოდი უკვე არსებობს", ShadowToast.getTextOfLatestToast());
		assertEquals(1, num("SELECT COUNT(*) FROM InventoryInventoryFlow"));

		// handed-over inventory: a repeated scan and an unknown barcode are refused
		TransferInventoryActivity transfer = open(TransferInventoryActivity.class);
		saveHeader(transfer);
		scan(transfer, R.id.editTextBarcode, "100001");
		scan(transfer, R.id.editTextBarcode, "100001");
		assertEquals("საქონელი უკვე დამატებულია", ShadowToast.getTextOfLatestToast());
		scan(transfer, R.id.editTextBarcode, "999999");
		assertEquals(transfer.getString(R.string.axnishnuli_shtrixkodit_saqoneli_ver_moidzebna), ShadowToast.getTextOfLatestToast());
		assertEquals(1, num("SELECT COUNT(*) FROM InventoryInventoryFlow WHERE barcode=?", "100001"));
	}

	@Test
	public void rowsOfANewDocumentAreKeptUnderItsSavedHeader() {
		// scanned or added before the header is saved, each row still gets its document
		assertTrue(new Sync(RuntimeEnvironment.getApplication(), base).setInventoryInventoryBarcodes());
		scan(open(TransferInventoryActivity.class), R.id.editTextBarcode, "100001");
		scan(open(InvInventoryActivity.class), R.id.editTextBarcode, "100003");
		SetInventoryActivity set = open(SetInventoryActivity.class);
		pickGroup(set);
		addProduct(set, "OS-02", "200002");
		assertEquals(1, ((ListView) set.findViewById(R.id.lvInventoryDeal)).getAdapter().getCount());
		assertEquals(2, num("SELECT COUNT(DISTINCT general_id) FROM InventoryInventoryFlow f JOIN SetInventories i USING (general_id)"));
		assertEquals(1, num("SELECT COUNT(*) FROM InventoryInventarizationFlow f JOIN InventoryInventarization i USING (general_id)"));
	}

	private <T extends Activity> T openEntry(int position, Class<T> type) {
		InventoryInventoryActivity menu = Robolectric.buildActivity(InventoryInventoryActivity.class).setup().get();
		shadowOf((ListView) menu.findViewById(R.id.lvMaragiInventories)).performItemClick(position);
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private <T extends Activity> T newDoc(Activity list, Class<T> type) {
		shadowOf(list).clickMenuItem(R.id.action_operation_new);
		lastStarted = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), lastStarted.getComponent().getClassName());
		assertEquals(0, lastStarted.getLongExtra("id", -1));
		return Robolectric.buildActivity(type, lastStarted).setup().get();
	}

	private <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("id", 0L)).setup().get();
	}

	private void pickGroup(Activity doc) {
		doc.findViewById(R.id.txtProductGroup).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	/** Second department and second staff member (ids 2), then save. */
	private void saveHeader(Activity doc) {
		((Spinner) doc.findViewById(R.id.spinnerDepartment)).setSelection(1);
		((Spinner) doc.findViewById(R.id.spinnerStaff)).setSelection(1);
		shadowOf(doc).clickMenuItem(R.id.action_inventorynew_save);
	}

	/** Add button, the product picker's search icon and a code typed, then the typed barcode. */
	private void addProduct(SetInventoryActivity doc, String search, String barcode) {
		((ViewGroup) doc.findViewById(R.id.tabInventoryInventory)).getChildAt(0).performClick();
		Intent pick = shadowOf(doc).getNextStartedActivityForResult().intent;
		assertEquals("0#3#40#41", pick.getStringExtra("path"));
		BarcodeProductsActivity products = Robolectric.buildActivity(BarcodeProductsActivity.class, pick).setup().get();
		ListView lv = (ListView) products.findViewById(R.id.lvProducts);
		ServiceFixture.idle();
		assertEquals(2, lv.getAdapter().getCount());
		products.findViewById(R.id.action_products_search).performClick();
		EditText query = (EditText) products.findViewById(androidx.appcompat.R.id.search_src_text);
		query.setText(search);
		ServiceFixture.idle();
		assertEquals(1, lv.getAdapter().getCount());
		// a cleared search shows the whole group again
		query.setText("");
		ServiceFixture.idle();
		assertEquals(2, lv.getAdapter().getCount());
		query.setText(search);
		ServiceFixture.idle();
		shadowOf(lv).performItemClick(0);
		// the picked list still draws until the screen goes
		lv.getAdapter().getView(0, null, lv);
		shadowOf(doc).receiveResult(pick, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(barcode);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServiceFixture.idle();
	}

	private void scan(Activity screen, int editId, String barcode) {
		EditText edit = (EditText) screen.findViewById(editId);
		edit.setText(barcode);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ServiceFixture.idle();
	}

	/** The first row's menu entry: 0 edit, 1 send, 2 delete (confirmed). */
	private void rowAction(Activity list, int listId, int which) {
		ServiceFixture.idle();
		shadowOf((ListView) list.findViewById(listId)).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		if (which == 2)
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServiceFixture.idle();
	}

	private void assertSent(String method, String... parts) throws Exception {
		String doc = null;
		for (String line : printed.toString("UTF-8").split("\n"))
			if (line.startsWith(method + " {")) doc = line;
		assertTrue(method + " not printed", doc != null);
		for (String part : parts)
			assertTrue(doc + " lacks " + part, doc.contains(part));
	}

	private int num(String sql, Object... args) {
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
		return base.getIntegerValue(sql, values);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
