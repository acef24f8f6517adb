/*
 * Edits an inventory transfer document: a header tab holds date, department, staff and purpose,
 * and a second tab lists the products scanned into the document. onCreate reads the document id
 * from the intent, builds the tabs, then fills the spinners, header fields and product list from
 * the database. A barcode scan looks up the product and refuses one already in the document. When
 * the id is zero it saves the header first, then inserts a flow row and requeries the list.
 * mGeneralId is the key that every query and insert shares, and the first save changes it from
 * zero to the inserted id.
 */
package fina.inventory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import fina.main.BaseActivity;
import fina.main.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import utils.Utils;

public class TransferInventoryActivity extends BaseActivity {

	private TabHost mTabHost;
	private Spinner spDepartment,spStaff;
	private TextView txtDate;
	private EditText editBarcode;
	private EditText editPurpose;
	/**
	 * GeneralDocs id of the document on screen; it is -1 when the intent has no "id" extra, and 0
	 * makes onSaveInventory insert a new header and keep its id here.
	 */
	private long mGeneralId;
	private ListView lvInventoryDeal;
	private SimpleCursorAdapter mProductsAdapter;
	private MediaPlayer mPlayer;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer_inventory);
		setTitle(R.string.inventaris_gadacema);
		// ** find views ** //
		txtDate = (TextView) findViewById(R.id.txtDate);
		spDepartment = (Spinner) findViewById(R.id.spinnerDepartment);
		spStaff = (Spinner) findViewById(R.id.spinnerStaff);
		
		// ** get id ** //
		editPurpose = (EditText) findViewById(R.id.editPurpose);
		// Read before onInitTabs because the default tab depends on it: a positive id opens on the
		// products tab.
		mGeneralId = getIntent().getLongExtra("id", -1);
		
		lvInventoryDeal = (ListView) findViewById(R.id.lvInventoryDeal);
		editBarcode = (EditText) findViewById(R.id.editTextBarcode);
		editBarcode.setOnKeyListener(onBarcodeEnter);
		onInitTabs();
		onFillData();
	}
	
	private void onInitTabs() {

		mTabHost = (TabHost) findViewById(R.id.tabHost);
		// -- setup -- //
		mTabHost.setup();

		TabHost.TabSpec spec1 = mTabHost.newTabSpec("tab1");
		spec1.setIndicator(getResources().getString(
				R.string.text_tabInventoryMain));
		spec1.setContent(R.id.tabInventoryMain);
		mTabHost.addTab(spec1);

		TabHost.TabSpec spec2 = mTabHost.newTabSpec("tab2");
		spec2.setIndicator(getResources().getString(R.string.axcera));
		spec2.setContent(R.id.tabInventoryInventory);
		mTabHost.addTab(spec2);
		// set default tab
		mTabHost.setCurrentTabByTag(mGeneralId > 0 ? "tab2" : "tab1");

		// -- tab changed listener -- //
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			public void onTabChanged(String tabId) {
			}
		});
	}
	
	private void onFillData() {
		// Shows the current time; for an existing document the stored tdate replaces it below.
		txtDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		
		// Row ids of this adapter are Departments _id values, so spDepartment.getSelectedItemId in
		// onSaveInventory yields the store id directly; the same holds for the staff adapter.
		SimpleCursorAdapter depAdapter = new SimpleCursorAdapter(
				this,
				android.R.layout.simple_spinner_item,
				getDataBase().getCursor("SELECT _id,name FROM Departments ORDER BY _id"),
				new String[] { "name" }, 
				new int[] {android.R.id.text1},
				Integer.MIN_VALUE);
		depAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spDepartment.setAdapter(depAdapter);
			
		SimpleCursorAdapter staffAdapter = new SimpleCursorAdapter(
				this,
				android.R.layout.simple_spinner_item,
				getDataBase().getCursor("SELECT _id,name FROM Staffs ORDER BY _id"),
				new String[] { "name" }, 
				new int[] {android.R.id.text1},
				Integer.MIN_VALUE);
			staffAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spStaff.setAdapter(staffAdapter);
			
		if(mGeneralId > 0) {
			// The inner join means a document without a SetInventories row returns no row, so the
			// fields keep their defaults.
			Cursor c = getDataBase().getCursor("SELECT gd.tdate,gd.store_id,gd.purpose,gd.status, i.staff_id "
					+ "FROM GeneralDocs AS gd "
					+ " INNER JOIN SetInventories AS i ON i.general_id=gd._id "
					+ "WHERE gd._id=" + mGeneralId + " limit 1");
			if(c.moveToFirst()) {
				txtDate.setText(c.getString(c.getColumnIndex("tdate")));
				// Utils.getAdapterPositionById maps the stored id back to a row position, so both
				// adapters must be set before these selections.
				spDepartment.setSelection(Utils.getAdapterPositionById(depAdapter, c.getInt(c.getColumnIndex("store_id"))));
				spStaff.setSelection(Utils.getAdapterPositionById(staffAdapter, c.getInt(c.getColumnIndex("staff_id"))));
				editPurpose.setText(c.getString(c.getColumnIndex("purpose")));
			}
			c.close();
		}
		// The product list is built last, after mGeneralId is final for this load, because its
		// query filters on that id.
		onFillProductsList();
	}
	
	/**
	 * Only the key-down of Enter is consumed; the matching key-up and every other key fall through
	 * to the EditText.
	 */
	View.OnKeyListener onBarcodeEnter = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// If the event is a key-down event on the "enter" button
			if ((event.getAction() == KeyEvent.ACTION_DOWN)
					&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
				// Perform action on key press
				String barcode = editBarcode.getText().toString().trim();
				onBarcodeFind(barcode);
				return true;
			}
			return false;
		}
	};
	
	private void onBarcodeFind(String barcode) {
		// Single quotes are doubled so the barcode stays one SQL string literal; for example 12'3
		// is sent as '12''3'.
		Cursor c = getDataBase().getCursor(
				"SELECT p._id FROM InventoryBarcodes AS ib "
						+ "INNER JOIN Products AS p ON ib.product_id=p._id "
						+ "WHERE ib.barcode='" + barcode.replace("'", "''") + "' LIMIT 1");
		if (c.moveToFirst()) {

			// A product already in this document only gets a toast and the error sound; the method
			// returns here, so the barcode field is not cleared.
			if (getDataBase()
					.getIntegerValue(
							"SELECT COUNT(*) FROM InventoryInventoryFlow "
									+ "WHERE general_id=" + mGeneralId
									+ " AND product_id="
									+ c.getInt(c.getColumnIndex("_id")) + " ",
							null) > 0) {
				Toast.makeText(getApplicationContext(),
						"საქონელი უკვე დამატებულია", Toast.LENGTH_SHORT).show();
				onPlayError();
				c.close();
				return;
			}

			// A new document's header is saved first, so the row gets its id.
			if (mGeneralId == 0)
				onSaveInventory();
			// The product id comes from the lookup cursor, which is still open at this point and
			// is closed only after the insert.
			boolean ok = getDataBase().InsertInventoryInventoryFlow(
					(int) mGeneralId, c.getInt(c.getColumnIndex("_id")),
					barcode);
			// changeCursor swaps in a fresh query and closes the adapter's previous cursor.
			if (ok)
				mProductsAdapter.changeCursor(getProductsCursor());

		} else {
			onPlayError();
			Toast.makeText(this, R.string.axnishnuli_shtrixkodit_saqoneli_ver_moidzebna,
					Toast.LENGTH_SHORT).show();
		}
		c.close();
		// Runs after both the found and not-found paths, leaving the field empty and focused for
		// the next scan.
		setFocus();
	}
	
	private void setFocus() {
		editBarcode.setText("");
		editBarcode.requestFocus();
		Utils.HideBarcodeKeyboard(editBarcode, this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.inventorynew, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.action_inventorynew_save) {
			// For an existing document the save has already called finish; for a new one the
			// screen moves on to scanning products.
			if(onSaveInventory()) {
				mTabHost.setCurrentTabByTag("tab2");
			}
			return true;
		}
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}
	
	/**
	 * A positive id only updates the purpose and closes the screen. A zero id inserts the header
	 * with the staff number from settings and the staff from the spinner, and keeps the returned
	 * id only when it is positive. The method returns true in every case.
	 */
	private boolean onSaveInventory() {
		int storeId = (int) spDepartment.getSelectedItemId();
		int staffId = (int) spStaff.getSelectedItemId();

		if (mGeneralId > 0) {
			boolean ok = getDataBase().UpdateInventory(
					editPurpose.getText().toString(), mGeneralId);
			if (ok) {
				finish();
			}
		} else if (mGeneralId == 0) {
			int generalId = getDataBase().InsertSetInventory(
					editPurpose.getText().toString(),
					txtDate.getText().toString(),
					storeId, 
					Integer.parseInt(Utils.getSettings(TransferInventoryActivity.this).getString("settings_key_staff", "0")),
					0,
					staffId, 1);
			if (generalId > 0)
				mGeneralId = generalId;
		}

		return true;
	}
	
	private void onFillProductsList() {

		// Maps barcode, name and code of each flow row to the three text views of a list row; the
		// cursor's _id is the flow row id.
		mProductsAdapter = new SimpleCursorAdapter(this,
				R.layout.list_setinventory_products, getProductsCursor(),
				new String[] { "barcode", "name", "code" }, new int[] {
						R.id.txtInventoryRestBarcode, R.id.txtInventoryRestName,
						R.id.txtInventoryRestCode }, -1);

		lvInventoryDeal.setAdapter(mProductsAdapter);
		lvInventoryDeal.setOnItemClickListener(inventoryProductItemClick);
	}
	
	/**
	 * Used both when the list is built and after every insert or delete, so the list always
	 * reflects the rows stored for mGeneralId.
	 */
	private Cursor getProductsCursor() {
		return getDataBase()
				.getCursor(
						"SELECT f._id,p.name, p.code, f.barcode FROM InventoryInventoryFlow f "
								+ "INNER JOIN Products AS p ON p._id=f.product_id "
								+ "WHERE f.general_id=" + mGeneralId);
	}
	
	/**
	 * The clicked id is the InventoryInventoryFlow _id selected in getProductsCursor, which
	 * DeleteSetInventoryFlow receives.
	 */
	AdapterView.OnItemClickListener inventoryProductItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				final long id) {
			// show dialog actions
			AlertDialog.Builder builder = new AlertDialog.Builder(
					TransferInventoryActivity.this)
					.setCancelable(true)
					.setItems(R.array.setinventoryresult_menu,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The positions follow the order of
									// R.array.setinventoryresult_menu: 0 deletes the row and
									// requeries the list, and 1 only closes the dialog.
									switch (which) {
									case 0:
										if (getDataBase()
												.DeleteSetInventoryFlow(id))
											mProductsAdapter
													.changeCursor(getProductsCursor());
										break;
									case 1:
										dialog.dismiss();
										break;
									}
								}
							});
			builder.create().show();
		}
	};
	
	/**
	 * The player is created on first use and reused for later errors until onDestroy releases it.
	 */
	private void onPlayError() {
		if (mPlayer == null)
			mPlayer = MediaPlayer.create(this, R.raw.barcode_error_2);

		mPlayer.start();
	}

	@Override
	protected void onDestroy() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// the spinners' and the list's cursors are this screen's own
		((SimpleCursorAdapter) spDepartment.getAdapter()).getCursor().close();
		((SimpleCursorAdapter) spStaff.getAdapter()).getCursor().close();
		mProductsAdapter.getCursor().close();
		super.onDestroy();
	}
}
