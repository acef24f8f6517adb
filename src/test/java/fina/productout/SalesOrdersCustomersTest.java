/*
 * Drives the sales, order and customer screens end to end under Robolectric and checks what they
 * show and what reaches the local database and the accounting service that ServiceFixture runs.
 * Each test starts from synced customers, products and books, with store, staff and cash set to 1.
 * It then walks the screens as a user would: next() builds the activity a screen started for a
 * result, the test acts on it, and back() hands that activity's result to its parent. The launched
 * map ties every built child to the Intent that started it, which back() needs.
 * ServiceFixture.idle() runs after each step so queued service work finishes before the next
 * assertion.
 */
package fina.productout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import data.DataFuncs;

import fina.main.R;
import fina.main.ServiceFixture;

import fragments.WaybillFragment;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sync.Sync;

import utils.Utils;

/**
 * Sales, orders and customers against the stand-in (stubs/data.json): store 1 is the settings
 * store; the product list at price 3 starts with product 103 (40 in store 1); buyers sorted by
 * name are customer 2, then 1.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesOrdersCustomersTest {
	/**
	 * Maps each child built by next() to the Intent that started it; receiveResult finds the
	 * parent's pending request by that Intent, so a recreated activity must be put in under the
	 * same Intent, as the rotation and list-rebuild steps do.
	 */
	private final Map<Activity, Intent> launched = new HashMap<>();
	private DataFuncs base;

	@Before
	public void setUp() throws Exception {
		// The test that restarts the service replaces this field, so rest() and the queries read
		// whatever base it holds at the time.
		base = ServiceFixture.start();
		Sync sync = new Sync(RuntimeEnvironment.getApplication(), base);
		// Each sync must report success; && stops at the first failure, so a failed customer sync
		// skips the other two and the assertion does not say which step failed.
		assertTrue(sync.onSyncCustomers() && sync.onSyncProducts() && sync.onSyncBooks());
		// Store, staff and cash are all 1; the rests below are read for store 1 and the saved sale
		// line is expected with store_id 1.
		Utils.getSettings(RuntimeEnvironment.getApplication()).edit().putString("settings_key_store", "1")
				.putString("settings_key_staff", "1").putString("settings_key_cash", "1").commit();
	}

	@After
	public void tearDown() {
		// Runs after every test, including the one that stopped and restarted the service itself.
		ServiceFixture.stop();
	}

	@Test
	public void saleWithCustomerOptionsAndWaybillReachesTheService() throws Exception {
		OutsActivity outs = Robolectric.buildActivity(OutsActivity.class).setup().get();
		shadowOf(outs).clickMenuItem(R.id.action_operation_new);
		OutActivity out = next(outs);
		// Row 0 of the picker is customer 2, which shows up as the customer_id of the saved Outs
		// row.
		pickCustomer(out, 0);

		// options: pay type 2, price type 1, discount 10 %
		out.getFragmentManager().findFragmentById(R.id.oututils).getView().performClick();
		// Spinner positions are not the stored ids: price position 0 is saved as price type 1, and
		// pay position 2 is saved as pay type 2.
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) options.findViewById(R.id.spinnerPayTypes)).setSelection(2);
		((Spinner) options.findViewById(R.id.spinnerPriceTypes)).setSelection(0);
		// The discount row opens a second dialog, so getLatestAlertDialog now returns that one;
		// the options dialog is kept in its own variable and confirmed after it.
		options.findViewById(R.id.blockDiscount).performClick();
		AlertDialog discount = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(discount).getView()).setText("10");
		click(discount, DialogInterface.BUTTON_POSITIVE);
		click(options, DialogInterface.BUTTON_POSITIVE);

		// Opens the product list, which addFromList then takes up through next().
		out.btnAddProduct_Click(null);
		addFromList(out, "1003", "5");
		// Worked total: 5 units of product 103 at 3.8 make 19.0, and the 10 % discount leaves 19.0
		// × 0.9 = 17.1.
		assertEquals("სულ ჯამი: 17.1", text(out, R.id.txtFullSumm));

		out.findViewById(R.id.btnWaybill).performClick();
		// The waybill dialog loads from the service, so idle before its fragment is looked up
		// under the tag "dialog".
		ServiceFixture.idle();
		View waybill = ((WaybillFragment) out.getFragmentManager().findFragmentByTag("dialog")).getView();
		waybill.findViewById(R.id.btnDriverCode).performClick();
		ServiceFixture.idle();
		// Picks the second entry of the driver list; that driver's name is expected in
		// WaybillData.driver_name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waybill.findViewById(R.id.btnSave).performClick();

		shadowOf(out).clickMenuItem(R.id.action_inventorynew_save);
		// Idle lets the upload of the sale finish before its result goes back to the list.
		ServiceFixture.idle();
		back(outs, out);
		// 40 in store 1 less the 5 sold leaves 35, so the service applied the sale.
		assertEquals(35.0, rest(103), 0);
		// One row joins the document, its header, its only line and its waybill: status 1, sum
		// 17.1, customer 2, pay type 2, discount 10, price type 1, then product 103 × 5 at 3.8
		// from store 1, and the waybill's driver and destination.
		assertEquals("1|17.1|2|2|10|1|103|5.0|3.8|1|გიორგი მაისურაძე|ქუთაისი, წერეთლის 5", base.getStringValue(
				"SELECT gd.status||'|'||o.amount||'|'||o.customer_id||'|'||o.pay_type||'|'||o.discount_percent||'|'||"
				+ "o.price_type_id||'|'||f.product_id||'|'||f.quantity||'|'||f.price||'|'||f.store_id||'|'||w.driver_name||'|'||w.end_place"
				+ " FROM GeneralDocs gd JOIN Outs o ON o.general_id=gd._id JOIN OutsFlow f ON f.general_id=gd._id"
				+ " JOIN WaybillData w ON w.general_id=gd._id", null));
		assertEquals(1, count(outs, R.id.lvOuts));
		assertEquals("ჯამი: 17.1", text(outs, R.id.txt_OperFullSum));

		// another day shows no sale
		shadowOf(outs).clickMenuItem(R.id.action_operation_date);
		// The date menu opens a DatePickerDialog; moving it to another day (months count from 0 in
		// updateDate) and confirming empties the list, so the list is filtered by date.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2020, 0, 1);
		click(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count(outs, R.id.lvOuts));
	}

	@Test
	public void autoMoneyInSaleFromABarcodeWritesThePaymentAndTheListDeletesIt() throws Exception {
		// With auto_money_in on, saving a sale asks for a payment and writes a MoneyIn document
		// tied to the sale.
		Utils.getSettings(RuntimeEnvironment.getApplication()).edit().putBoolean("auto_money_in", true).commit();
		OutsActivity outs = Robolectric.buildActivity(OutsActivity.class).setup().get();
		shadowOf(outs).clickMenuItem(R.id.action_operation_new);
		OutActivity out = next(outs);
		scan(out, "4860001000011", "2");
		// product 201 has no price 3: its line keeps its name at price 0
		scan(out, "4860002000010", "1");
		// The second line is product 201: it keeps its name though it has no price 3, and it is
		// stored at price 0, as asserted further down.
		assertEquals("ლეპტოპი", ((Map<?, ?>) ((ListView) out.findViewById(R.id.lvProductProcess)).getItemAtPosition(1)).get("name"));
		// the screen is recreated (rotation) with its lines and sum
		Bundle state = new Bundle();
		// Rotation is imitated: the state is saved, a new OutActivity is built from the same
		// Intent with that Bundle, and it is put in launched so back() can still return its result
		// to the list.
		out.onSaveInstanceState(state);
		Intent started = launched.get(out);
		out = Robolectric.buildActivity(OutActivity.class, started).setup(state).get();
		launched.put(out, started);
		// Both lines survive the rebuild; openNote then checks that the first line's note starts
		// empty.
		assertEquals(2, count(out, R.id.lvProductProcess));
		openNote(out);

		shadowOf(out).clickMenuItem(R.id.action_inventorynew_save);
		AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
		// The payment dialog offers 1.8; entering 1.5 checks that the typed amount, not the
		// offered one, is what MoneyIn stores.
		assertEquals("1.8", ((EditText) shadowOf(pay).getView()).getText().toString());
		((EditText) shadowOf(pay).getView()).setText("1.5");
		click(pay, DialogInterface.BUTTON_POSITIVE);
		back(outs, out);
		// 118 of product 101 remain in store 1 after the 2 units of the first scan.
		assertEquals(118.0, rest(101), 0);
		// Only one Outs row exists here, so the plain SELECT gives this sale's document id; the
		// MoneyIn row points back to it by ref_id.
		int sale = base.getIntegerValue("SELECT general_id FROM Outs", null);
		assertEquals("1.5|1", base.getStringValue("SELECT m.amount||'|'||gd.status FROM MoneyIn m"
				+ " JOIN GeneralDocs gd ON gd._id=m.general_id WHERE m.ref_id=" + sale, null));
		assertEquals(1, base.getIntegerValue("SELECT status FROM GeneralDocs WHERE _id=" + sale, null));
		assertEquals(1, base.getIntegerValue("SELECT COUNT(*) FROM OutsFlow WHERE product_id=201 AND price=0", null));

		// the list refuses to send it again and deletes it
		listMenu(outs, R.id.lvOuts, 0);
		assertEquals(out.getString(R.string.realizacia_ukve_atvirtulia), ShadowToast.getTextOfLatestToast());
		listMenu(outs, R.id.lvOuts, 1);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count(outs, R.id.lvOuts));
		assertEquals(0, base.getIntegerValue("SELECT COUNT(*) FROM OutsFlow", null));
	}

	@Test
	public void saleRefusesRestAndEmptyListRollsBackAFailedInsertAndIsSentLaterFromTheList() throws Exception {
		OutsActivity outs = Robolectric.buildActivity(OutsActivity.class).setup().get();
		shadowOf(outs).clickMenuItem(R.id.action_operation_new);
		OutActivity out = next(outs);

		// With no lines, saving stops at a toast and nothing is written.
		shadowOf(out).clickMenuItem(R.id.action_inventorynew_save);
		assertEquals(out.getString(R.string.sasaqonlo_sia_carielia), ShadowToast.getTextOfLatestToast());

		// product 104 has 30 in store 1: 31 is refused, 30 taken
		setBarcode(out, "4860001000042");
		// The barcode opens the calculator, which shows product 104's rest of 30.
		Activity calc = next(out);
		assertEquals("30", text(calc, R.id.txtRest));
		calculate(calc, "31");
		// 31 exceeds the rest, so the calculator stays open with a toast; C clears the refused
		// entry before 30 is typed.
		assertFalse(calc.isFinishing());
		assertEquals(calc.getString(R.string.raodenoba_axemateba_nashts), ShadowToast.getTextOfLatestToast());
		calc.findViewById(R.id.calc_btn_c).performClick();
		calculate(calc, "30");
		back(out, calc);

		// A trigger aborts every insert into OutsFlow, so the save fails after its header rows;
		// the checks below find GeneralDocs and Outs empty again (those rows were rolled back) and
		// stock still 30 (nothing was sent).
		base.mDataBase.execSQL("CREATE TRIGGER fail BEFORE INSERT ON OutsFlow BEGIN SELECT RAISE(ABORT, 'fail'); END");
		shadowOf(out).clickMenuItem(R.id.action_inventorynew_save);
		ServiceFixture.idle();
		// The failed save leaves the screen open.
		assertFalse(out.isFinishing());
		assertEquals(0, base.getIntegerValue("SELECT (SELECT COUNT(*) FROM GeneralDocs)+(SELECT COUNT(*) FROM Outs)", null));
		assertEquals(30.0, rest(104), 0);

		// saved while the service is away, then sent from the list
		base.mDataBase.execSQL("DROP TRIGGER fail");
		// With the service stopped, the sale is written locally but the upload fails with a toast,
		// and its document keeps status 0.
		ServiceFixture.stop();
		shadowOf(out).clickMenuItem(R.id.action_inventorynew_save);
		ServiceFixture.idle();
		assertEquals(out.getString(R.string.atvirtva_ver_shesrulda), ShadowToast.getTextOfLatestToast());
		// The service is started again before the list gets the result, and base takes the new
		// handle so rest() and the queries use it.
		base = ServiceFixture.start();
		back(outs, out);
		assertEquals(0, base.getIntegerValue("SELECT status FROM GeneralDocs", null));
		// Item 0 on an unsent sale uploads it: product 104 falls from 30 to 0 and the status
		// becomes 1.
		listMenu(outs, R.id.lvOuts, 0);
		assertEquals(0.0, rest(104), 0);
		assertEquals(1, base.getIntegerValue("SELECT status FROM GeneralDocs", null));
	}

	@Test
	public void orderIsSavedReopenedEditedSentAndDeleted() throws Exception {
		OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();
		shadowOf(orders).clickMenuItem(R.id.action_operation_new);
		OrderActivity order = next(orders);
		// Customer at row 1 of the picker; the reopened order must show that customer's name.
		pickCustomer(order, 1);
		scan(order, "4860001000042", "3");
		scan(order, "4860002000010", "1");
		openNote(order);
		shadowOf(order).clickMenuItem(R.id.action_inventorynew_save);
		// The negative button keeps the order unsent: item 0 below reopens it, whereas after the
		// positive button further on, item 0 only reports it as sent.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		back(orders, order);
		assertEquals(1, count(orders, R.id.lvOrders));

		listMenu(orders, R.id.lvOrders, 0);
		order = next(orders);
		assertEquals("შპს ალფა", text(order, R.id.customerName));
		openNote(order);
		order.btnAddProduct_Click(null);
		// the product list is rebuilt while the calculator is open
		OutProductsActivity products = next(order);
		shadowOf((ListView) products.findViewById(R.id.lvProducts)).performItemClick(0);
		Activity calc = next(products);
		calculate(calc, "2");
		OutProductsActivity rebuilt = Robolectric.buildActivity(OutProductsActivity.class, launched.get(products)).setup().get();
		rebuilt.onActivityResult(1, Activity.RESULT_OK, shadowOf(calc).getResultIntent());
		launched.put(rebuilt, launched.get(products));
		back(order, rebuilt);
		shadowOf(order).clickMenuItem(R.id.action_inventorynew_save);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		back(orders, order);
		// One order, status 1, sum 14.1 and three lines: the two scanned lines plus the one added
		// after reopening.
		assertEquals("1|1|14.1|3", base.getStringValue("SELECT COUNT(*)||'|'||gd.status||'|'||o.amount||'|'||"
				+ "(SELECT COUNT(*) FROM OutsFlow) FROM GeneralDocs gd JOIN Orders o ON o.general_id=gd._id", null));
		// Orders do not move stock: product 104 keeps its 30 in store 1 though 3 were ordered.
		assertEquals(30.0, rest(104), 0);

		// On a sent order, item 0 only shows the already-sent toast, and item 2 deletes the order
		// once the dialog is confirmed.
		listMenu(orders, R.id.lvOrders, 0);
		assertEquals(orders.getString(R.string.shekveta_ukve_atvirtulia), ShadowToast.getTextOfLatestToast());
		listMenu(orders, R.id.lvOrders, 2);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count(orders, R.id.lvOrders));

		// an order saved with no customer chosen reopens with its line
		shadowOf(orders).clickMenuItem(R.id.action_operation_new);
		order = next(orders);
		// This order has no customer; reopening it must still list its single line.
		scan(order, "4860001000042", "1");
		shadowOf(order).clickMenuItem(R.id.action_inventorynew_save);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		back(orders, order);
		listMenu(orders, R.id.lvOrders, 0);
		assertEquals(1, count(next(orders), R.id.lvProductProcess));
	}

	@Test
	public void customersListSearchAndAddThroughTheService() throws Exception {
		CustomersActivity customers = Robolectric.buildActivity(CustomersActivity.class).setup().get();
		// The customer list loads through the service, so idle before its 2 buyers are counted.
		ServiceFixture.idle();
		assertEquals(2, count(customers, R.id.lvCustomers));
		addCustomer(customers, "300000001", "შპს ახალი");
		assertEquals(3, count(customers, R.id.lvCustomers));
		// The same code again is refused: the toast shows the duplicate-code message and the list
		// keeps 3 rows.
		addCustomer(customers, "300000001", "შპს მეორე");
		assertEquals("ამ კოდით კონტრაგენტი უკვე არსებობს", ShadowToast.getTextOfLatestToast());
		assertEquals(3, count(customers, R.id.lvCustomers));

		// what the search box calls on each key
		customers.onQueryTextChange("ახალი");
		ServiceFixture.idle();
		assertEquals(1, count(customers, R.id.lvCustomers));
		customers.onQueryTextChange("01001012345");
		ServiceFixture.idle();
		assertEquals(1, count(customers, R.id.lvCustomers));

		// The extra "in" set to true opens the same screen over suppliers, of which there are 2.
		Intent suppliers = new Intent(RuntimeEnvironment.getApplication(), CustomersActivity.class).putExtra("in", true);
		customers = Robolectric.buildActivity(CustomersActivity.class, suppliers).setup().get();
		ServiceFixture.idle();
		ListView lv = (ListView) customers.findViewById(R.id.lvCustomers);
		assertEquals(2, lv.getCount());
		// the search keeps to suppliers: buyers "შპს ალფა" and "შპს ახალი" stay out
		customers.onQueryTextChange("შპს");
		ServiceFixture.idle();
		assertEquals(2, lv.getCount());
		// Clicking a row returns the chosen party's name in the result's "name" extra.
		shadowOf(lv).performItemClick(0);
		assertEquals("შპს ნატახტარი", shadowOf(customers).getResultIntent().getStringExtra("name"));
	}

	/**
	 * Fills the new-customer dialog with the given code and name and a fixed address, then
	 * confirms, which adds the customer through the service.
	 */
	private void addCustomer(CustomersActivity customers, String code, String name) {
		shadowOf(customers).clickMenuItem(R.id.action_customer_new);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.editTxt_CustomerCode)).setText(code);
		((EditText) add.findViewById(R.id.editTxt_CustomerName)).setText(name);
		((EditText) add.findViewById(R.id.editTxt_CustomerAddress)).setText("თბილისი");
		click(add, DialogInterface.BUTTON_POSITIVE);
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		T child = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		ServiceFixture.idle();
		launched.put(child, intent);
		return child;
	}

	/**
	 * The child must have finished itself; its result code and data then go to the parent under
	 * the Intent that started it, which is why launched must hold that exact Intent.
	 */
	private void back(Activity to, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(to).receiveResult(launched.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ServiceFixture.idle();
	}

	private void pickCustomer(Activity a, int pos) throws Exception {
		a.findViewById(R.id.customerName).performClick();
		Activity customers = next(a);
		shadowOf((ListView) customers.findViewById(R.id.lvCustomers)).performItemClick(pos);
		back(a, customers);
	}

	/** Picks the first product of the list, or of what the search box finds by name or code. */
	private void addFromList(Activity a, String search, String quantity) throws Exception {
		OutProductsActivity products = next(a);
		// With a search, the list must narrow to exactly one product before row 0 is taken; in the
		// first test "1003" finds product 103.
		if (search != null) {
			products.onQueryTextChange(search);
			ServiceFixture.idle();
			assertEquals(1, count(products, R.id.lvProducts));
		}
		shadowOf((ListView) products.findViewById(R.id.lvProducts)).performItemClick(0);
		Activity calc = next(products);
		calculate(calc, quantity);
		back(products, calc);
		back(a, products);
	}

	private void setBarcode(Activity a, String barcode) {
		EditText edit = (EditText) a.findViewById(R.id.editTextBarcode);
		edit.setText(barcode);
		// Only an ACTION_DOWN of Enter is sent; the callers expect the calculator to open on it.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private void scan(Activity a, String barcode, String quantity) throws Exception {
		setBarcode(a, barcode);
		Activity calc = next(a);
		calculate(calc, quantity);
		back(a, calc);
	}

	private void calculate(Activity calc, String quantity) {
		// Each character presses the button whose id is calc_btn_ followed by that character,
		// looked up by name in fina.main; "30" presses calc_btn_3, calc_btn_0 and then ok.
		for (char ch : quantity.toCharArray())
			calc.findViewById(calc.getResources().getIdentifier("calc_btn_" + ch, "id", "fina.main")).performClick();
		calc.findViewById(R.id.calc_btn_ok).performClick();
	}

	/** The line menu's note item (the fourth while sub codes are off) opens with the line's note. */
	private void openNote(Activity a) {
		shadowOf((ListView) a.findViewById(R.id.lvProductProcess)).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// The note dialog must open empty; it is left open, not confirmed.
		assertEquals("", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
	}

	private void listMenu(Activity a, int list, int item) {
		// Acts on row 0 in every call, opening its menu and choosing the given item; idle lets any
		// upload or delete the item starts finish.
		shadowOf((ListView) a.findViewById(list)).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ServiceFixture.idle();
	}

	private void click(AlertDialog dialog, int button) {
		// Presses the button, then idles so any service call it starts finishes before the next
		// assertion.
		dialog.getButton(button).performClick();
		ServiceFixture.idle();
	}

	private double rest(int product) {
		// Reads a product's rest through a new Sync on the current base, with 1 and "x" as the
		// other arguments; the tests compare it with the stock left in store 1.
		return new Sync(RuntimeEnvironment.getApplication(), base).getProductRest(product, 1, "x");
	}

	private static int count(Activity a, int list) {
		return ((ListView) a.findViewById(list)).getCount();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
