package fina.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import data.DataFuncs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import sync.Sync;

import utils.Utils;

/** Purchases, moves and money received, driven through their screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesMovesMoneyInTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private DataFuncs base;

	@Before
	public void setUp() throws Exception {
		base = ServiceFixture.start();
		Sync sync = new Sync(app, base);
		assertTrue(sync.onSyncCustomers() && sync.onSyncProducts() && sync.onSyncBooks() && sync.onSyncCompany());
	}

	@After
	public void tearDown() {
		ServiceFixture.stop();
	}

	@Test
	public void purchaseIsSavedReopenedSignedAndSentFromTheList() throws Exception {
		Utils.getSettings(app).edit().putString("settings_key_in_store", "2").putString("settings_key_staff", "1").commit();
		ProductInsActivity list = Robolectric.buildActivity(ProductInsActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.action_operation_new);
		ProductInActivity in = (ProductInActivity) open(list);

		in.findViewById(R.id.customerName).performClick();
		Activity customers = open(in);
		ListView suppliers = (ListView) customers.findViewById(R.id.lvCustomers);
		assertEquals(2, suppliers.getAdapter().getCount());
		shadowOf(suppliers).performItemClick(0);
		back(in, customers);

		in.btnAddProduct_Click(null);
		Activity products = open(in);
		shadowOf((ListView) products.findViewById(R.id.lvProducts)).performItemClick(0); // ვაშლის წვენი 1ლ (103)
		calc(products, "2.5", "10");
		back(in, products);
		scan(in, "4860001000042");
		calc(in, "1.8", "4");
		assertEquals("მაღაზია ვაკე", ((TextView) lines(in).getAdapter().getView(1, null, lines(in)).findViewById(R.id.prod_proc_list_txtStore)).getText().toString());
		shadowOf(lines(in)).performItemClick(1);
		pick(3); // note
		((EditText) shadowOf(dialog()).getView()).setText("ყუთი დაზიანებულია");
		button(AlertDialog.BUTTON_POSITIVE);
		Bundle state = new Bundle(); // the device turned: the unsaved lines stay
		in.onSaveInstanceState(state);
		in = Robolectric.buildActivity(ProductInActivity.class, in.getIntent()).setup(state).get();
		assertEquals(2, lines(in).getAdapter().getCount());

		shadowOf(in).clickMenuItem(R.id.action_operation_signature);
		button(AlertDialog.BUTTON_POSITIVE);
		shadowOf(in).clickMenuItem(R.id.action_inventorynew_save);
		button(AlertDialog.BUTTON_NEGATIVE); // saved, not sent
		back(list, in);
		assertTrue(base.getStringValue("SELECT html FROM ProductIns", null).contains("data:image")); // a new document's invoice
		ListView docs = (ListView) list.findViewById(R.id.lvOrders);
		assertEquals(1, docs.getAdapter().getCount());

		shadowOf(docs).performItemClick(0);
		pick(0); // edit
		in = (ProductInActivity) open(list);
		assertEquals(2, lines(in).getAdapter().getCount());
		shadowOf(in).clickMenuItem(R.id.action_operation_signature);
		button(AlertDialog.BUTTON_POSITIVE);
		shadowOf(in).clickMenuItem(R.id.action_inventorynew_save);
		button(AlertDialog.BUTTON_NEGATIVE); // a reopened document gets its invoice here
		back(list, in);
		// a line kept from before OutsFlow had sub codes
		base.mDataBase.execSQL("UPDATE OutsFlow SET sub_codes_data=NULL WHERE product_id=104");
		shadowOf(docs).performItemClick(0);
		pick(1); // send

		assertEquals(1, base.getIntegerValue("SELECT status FROM GeneralDocs", null));
		assertEquals(3, base.getIntegerValue("SELECT customer_id FROM ProductIns", null));
		assertEquals(1, base.getIntegerValue("SELECT staff_id FROM GeneralDocs", null)); // the settings' staff, not the store
		assertEquals(32.2, base.getDoubleValue("SELECT amount FROM ProductIns", null), 1e-9);
		assertEquals("2,2", base.getStringValue("SELECT group_concat(store_id) FROM OutsFlow", null));
		assertEquals("ყუთი დაზიანებულია", base.getStringValue("SELECT note FROM OutsFlow WHERE product_id=104", null));
		assertEquals(1.8, base.getDoubleValue("SELECT price FROM OutsFlow WHERE product_id=104", null), 1e-9);
		String html = base.getStringValue("SELECT html FROM ProductIns", null);
		assertTrue(html, html.contains("შპს ნატახტარი") && html.contains("32.20") && html.contains("data:image"));
		assertEquals(10, rest(103, 2), 1e-9);
		assertEquals(12, rest(104, 2), 1e-9);

		// a sent document is neither saved again nor sent twice
		shadowOf(docs).performItemClick(0);
		pick(1);
		assertEquals(list.getString(R.string.shesxidva_ukve_atvirtulia), ShadowToast.getTextOfLatestToast());
		shadowOf(docs).performItemClick(0);
		pick(0);
		in = (ProductInActivity) open(list);
		assertEquals(in.getString(R.string.shesxidva_ukve_atvirtulia), save(in));
		shadowOf(docs).performItemClick(0);
		pick(2); // delete
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, docs.getAdapter().getCount());
	}

	@Test
	public void purchaseLineMenuChangesQuantityPriceSubCodesAndDeletes() throws Exception {
		Utils.getSettings(app).edit().putString("settings_key_in_store", "1").putBoolean("settings_key_sub_codes", true).commit();
		ProductInActivity in = Robolectric.buildActivity(ProductInActivity.class).setup().get();
		in.Customer_Click(null);
		Activity customers = open(in);
		shadowOf((ListView) customers.findViewById(R.id.lvCustomers)).performItemClick(1);
		back(in, customers);
		for (int pos : new int[]{0, 4}) { // 103, then 104
			in.btnAddProduct_Click(null);
			Activity products = open(in);
			shadowOf((ListView) products.findViewById(R.id.lvProducts)).performItemClick(pos);
			calc(products, "3", "2");
			back(in, products);
		}
		shadowOf(lines(in)).performItemClick(1);
		pick(1); // delete
		assertEquals(in.getString(R.string.jami_dot) + "6", ((TextView) in.findViewById(R.id.txtSumm)).getText().toString());
		shadowOf(lines(in)).performItemClick(0);
		pick(0); // quantity, through the calculator
		calc(in, "3", "5");
		shadowOf(lines(in)).performItemClick(0);
		pick(2); // price
		((EditText) shadowOf(dialog()).getView()).setText("3.5");
		button(AlertDialog.BUTTON_POSITIVE);
		shadowOf(lines(in)).performItemClick(0);
		pick(3); // sub codes
		((EditText) shadowOf(dialog()).getView().findViewById(R.id.txtSubCodesValue)).setText("S-77");
		button(AlertDialog.BUTTON_POSITIVE);
		shadowOf(in).clickMenuItem(R.id.action_inventorynew_save);
		button(AlertDialog.BUTTON_POSITIVE);

		assertEquals("103 5.0 3.5 4", base.getStringValue("SELECT group_concat(product_id||' '||quantity||' '||price||' '||customer_id) FROM OutsFlow, ProductIns", null));
		String subCodes = base.getStringValue("SELECT sub_codes_data FROM OutsFlow", null);
		assertTrue(subCodes, subCodes.contains("S-77"));
		assertEquals(1, base.getIntegerValue("SELECT status FROM GeneralDocs", null));
		String sent = new Sync(app, base).getInJson(base.getIntegerValue("SELECT _id FROM GeneralDocs", null)).toString();
		assertTrue(sent, sent.contains("\"sub_codes\":[{\"id\":1,") && sent.contains("{\"id\":2,"));
		assertEquals(45, rest(103, 1), 1e-9);
	}

	@Test
	public void moveLoadsTheSourceRestsAndMovesTheStock() throws Exception {
		ProductMovesActivity list = Robolectric.buildActivity(ProductMovesActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.action_operation_new);
		Activity move = open(list);
		((Spinner) move.findViewById(R.id.spinnerStoreFrom)).setSelection(1); // store 2
		((Spinner) move.findViewById(R.id.spinnerStoreTo)).setSelection(2); // store 3
		move.findViewById(R.id.btnGetRest).performClick();
		ServiceFixture.idle();
		assertEquals(5, lines(move).getAdapter().getCount());
		((ProductMoveActivity) move).btnAddProduct_Click(null);
		Activity products = open(move);
		shadowOf((ListView) products.findViewById(R.id.lvProducts)).performItemClick(2); // 106, 20 in store 2
		calc(products, "5");
		back(move, products);
		assertEquals(5, lines(move).getAdapter().getCount());
		shadowOf(move).clickMenuItem(R.id.action_inventorynew_save);
		ServiceFixture.idle();
		back(list, move);

		ListView docs = (ListView) list.findViewById(R.id.lvOrders);
		assertEquals(1, docs.getAdapter().getCount());
		assertEquals("2 1 3 148.4", base.getStringValue("SELECT store_id||' '||status||' '||store_to||' '||amount FROM GeneralDocs, ProductsMove", null));
		assertEquals(5, base.getIntegerValue("SELECT count(*) FROM OutsFlow", null));
		assertEquals(15, rest(106, 2), 1e-9);
		assertEquals(5, rest(106, 3), 1e-9);
		assertEquals(0, rest(101, 2), 1e-9);
		assertEquals(34, rest(101, 3), 1e-9);

		shadowOf(docs).performItemClick(0);
		pick(0); // send again
		assertEquals(list.getString(R.string.shesxidva_ukve_atvirtulia), ShadowToast.getTextOfLatestToast());
		shadowOf(docs).performItemClick(0);
		pick(1); // delete
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, docs.getAdapter().getCount());
	}

	@Test
	public void moneyInNotSentWhileTheServiceIsDownIsSentFromTheList() throws Exception {
		Utils.getSettings(app).edit().putString("settings_key_cash", "2").commit();
		MoneyInsActivity list = Robolectric.buildActivity(MoneyInsActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.action_operation_new);
		Activity money = open(list);
		money.findViewById(R.id.customerName).performClick();
		Activity customers = open(money);
		ListView buyers = (ListView) customers.findViewById(R.id.lvCustomers);
		assertEquals(2, buyers.getAdapter().getCount());
		shadowOf(buyers).performItemClick(0); // ი/მ გიორგი ბერიძე (2)
		back(money, customers);
		money.findViewById(R.id.txtAmount).performClick();
		calc(money, "50");
		String port = base.getParamValue("servicePort");
		base.setParamValue("servicePort", "1");
		shadowOf(money).clickMenuItem(R.id.action_inventorynew_save);
		ServiceFixture.idle();
		assertEquals(money.getString(R.string.atvirtva_ver_shesrulda), ShadowToast.getTextOfLatestToast());
		assertEquals("2 2 50.0 0", base.getStringValue("SELECT gd.store_id||' '||customer_id||' '||amount||' '||status FROM GeneralDocs AS gd, MoneyIn", null));

		base.setParamValue("servicePort", port);
		list = Robolectric.buildActivity(MoneyInsActivity.class).setup().get();
		ListView docs = (ListView) list.findViewById(R.id.lvMoneyIns);
		shadowOf(docs).performItemClick(0);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			pick(0); // send
		} finally {
			System.setOut(out);
		}
		String doc = printed.toString("UTF-8");
		assertTrue(doc, doc.startsWith("SetMoneyIn {\"moneyin\":{") && doc.contains("\"amount\":50,\"customer_id\":2"));
		assertEquals(1, base.getIntegerValue("SELECT status FROM GeneralDocs", null));
		shadowOf(docs).performItemClick(0);
		pick(1); // delete
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, docs.getAdapter().getCount());
	}

	@Test
	public void savesAreRefusedUntilTheDocumentIsComplete() throws Exception {
		ProductInActivity in = Robolectric.buildActivity(ProductInActivity.class).setup().get();
		assertEquals(in.getString(R.string.sasaqonlo_sia_carielia), save(in));
		scan(in, "4860001000042");
		calc(in, "2", "3");
		scan(in, "4860002000010"); // a product with no price of type 3
		calc(in, "450", "1");
		assertEquals(in.getString(R.string.airchiet_momcodebeli), save(in));
		in.Customer_Click(null);
		Activity customers = open(in);
		shadowOf((ListView) customers.findViewById(R.id.lvCustomers)).performItemClick(0);
		back(in, customers);
		assertEquals("აირჩიეთ საწყობი პარამეტრებში", save(in)); // no purchase store in the settings

		Utils.getSettings(app).edit().putString("settings_key_store", "1").commit();
		Activity move = Robolectric.buildActivity(ProductMoveActivity.class).setup().get();
		assertEquals(move.getString(R.string.sasaqonlo_sia_carielia), save(move));
		scan(move, "4860001000042");
		ShadowPausedAsyncTask.overrideExecutor(r -> {}); // the keypad closes while its rest still loads
		Robolectric.buildActivity(CalculatorActivity.class, shadowOf(move).peekNextStartedActivityForResult().intent).setup().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		calc(move, "2");
		assertEquals(1, lines(move).getAdapter().getCount());
		scan(move, "4860002000010");
		calc(move, "1");
		assertEquals(move.getString(R.string.gadatana_akrdzalulia), save(move)); // both spinners on store 1

		ActivityController<MoneyInActivity> turned = Robolectric.buildActivity(MoneyInActivity.class).setup();
		Activity money = turned.get();
		assertEquals(money.getString(R.string.airchiet_tanxa), save(money));
		money.findViewById(R.id.txtAmount).performClick();
		Activity keypad = open(money);
		((EditText) keypad.findViewById(R.id.txt_calc_res)).setText("");
		keypad.findViewById(R.id.calc_btn_ok).performClick(); // an emptied field is no amount
		assertFalse(keypad.isFinishing());
		calc(money, "20");
		money = turned.recreate().get(); // the device turned: the amount stays
		assertEquals(money.getString(R.string.airchiet_myidveli), save(money));
		assertEquals(0, base.getIntegerValue("SELECT count(*) FROM GeneralDocs", null));
	}

	private static String save(Activity a) {
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.action_inventorynew_save);
		ServiceFixture.idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the screen that `from` started last, as the system would. */
	@SuppressWarnings("unchecked")
	private static Activity open(Activity from) throws Exception {
		Intent i = shadowOf(from).peekNextStartedActivityForResult().intent;
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Hands the finished screen's result back to the one that started it. */
	private static void back(Activity from, Activity child) {
		assertTrue(child.isFinishing());
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).receiveResult(i, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ServiceFixture.idle();
	}

	/** Types into the keypad that `from` opened (one value, or price and quantity) and presses OK. */
	private static void calc(Activity from, String... values) throws Exception {
		Activity c = open(from);
		int[] ids = values.length == 1 ? new int[]{R.id.txt_calc_res} : new int[]{R.id.txt_calc_in_price, R.id.txt_calc_in_quantity};
		for (int i = 0; i < values.length; i++)
			((EditText) c.findViewById(ids[i])).setText(values[i]);
		c.findViewById(R.id.calc_btn_ok).performClick();
		back(from, c);
	}

	private static void scan(Activity a, String barcode) {
		EditText edit = (EditText) a.findViewById(R.id.editTextBarcode);
		edit.setText(barcode);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private static ListView lines(Activity a) {
		return (ListView) a.findViewById(R.id.lvProductProcess);
	}

	private static AlertDialog dialog() {
		ServiceFixture.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void pick(int item) {
		shadowOf(dialog()).clickOnItem(item);
		ServiceFixture.idle();
	}

	private static void button(int which) {
		dialog().getButton(which).performClick();
		ServiceFixture.idle();
	}

	/** The stand-in's stock of a product in a store, read the way the calculator reads it. */
	private double rest(int product, int store) {
		return new Sync(app, base).getProductRest(product, store, "now");
	}
}
