/*
 * Edits one stock-taking document and has three tabs. The first tab holds the header: date, store,
 * product group and purpose. The second tab records counted products: each found barcode or picked
 * product adds a row to InventoryFlow. The third tab compares counted totals with the expected
 * amounts held in InventoryRest. Every query is keyed by mGeneralId, which comes from the intent
 * or is set when a new document is saved. GetProductRestTask fills the expected amounts through
 * Sync and then reloads the scan list. Calculator and product-picker results come back through
 * onActivityResult, and counting is refused once a loaded document's status is non-zero.
 */
package fina.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import sync.Sync;

import utils.InventoryResultType;
import utils.Utils;

/**
 * editCurQuantity carries three tags that onBarcodeFind, onShowCalculator, onChangeQuantity and
 * clearValues share. quantity_product holds the product id, quantity_current holds the amount
 * entered for this scan, and quantity_prev holds the total counted before this scan, as a string.
 */
public class InventoryNewActivity extends BaseActivity {

	private TabHost mTabHost;

    private TextView txtDate;
    private Spinner spStore;
    private TextView txtProductGroup;
    private EditText editPurpose;
    private EditText editBarcode;
    private TextView txtProductTitle;
    private EditText editCurQuantity;
    private EditText editRestQuantity;
    private TextView txtRestStatus;
    private ListView lvInventoryDeal;
    private ListView lvInventoryResult;
    private Spinner spinnerResult;

    /**
     * Is -1 when the intent has no "id" extra; onFillData loads only when it is above 0, and
     * onSaveInventory inserts only when it is exactly 0. After a successful insert it holds the
     * new id, so a later save updates the document instead of inserting again.
     */
    private long mGeneralId; // inventory id
    /**
     * Set to false in onFillData when the loaded document's status is not 0; onBarcodeFind then
     * returns at once, so no counted rows can be added.
     */
    private boolean mIsCurrent = true;
    /**
     * Read from the "settings_key_plu_find" setting (default false). It enables the PLU lookup
     * when a barcode finds nothing, and it makes the added quantity the PLU weight instead of 1.0.
     */
    private boolean mFindByPlu = false;
    /**
     * Both PLU values are read from database parameters in onCreate and are only passed on to
     * Utils.getPLUCode.
     */
    private String _plu_prefix = "";
    private String _plu_type = "";

    /**
     * Only a key-down of Enter starts a search, and that key is consumed; every other key returns
     * false, so the field still handles normal typing.
     */
    View.OnKeyListener onBarcodeEnter = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
            //If the keyevent is a key-down event on the "enter" button
            if ( event.getAction() == KeyEvent.ACTION_DOWN &&
                    ( keyCode == KeyEvent.KEYCODE_ENTER ) ) 
            {            	
            	// A 'j' anywhere becomes a space before trimming, so "4800j" is searched as
            	// "4800". Product id 0 makes onBarcodeFind use the barcode query.
            	String barcode = editBarcode.getText().toString().replace('j', ' ').trim();
                onBarcodeFind(barcode, 0);
                return true;
            }
            return false;
		}
	};

	/**
	 * Created on the first lookup failure, reused for later failures, and released in onDestroy.
	 */
	private MediaPlayer mPlayer;

    /**
     * Adapter of the scan list. It is rebuilt in onFillRestList, and the insert, update and delete
     * paths swap in a fresh getRestCursor so the list shows the new rows.
     */
    private SimpleCursorAdapter mCurRestAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventorynew);
        
        txtDate = (TextView) findViewById(R.id.txtDate);
		spStore = (Spinner) findViewById(R.id.spinnerStore);
        txtProductGroup = (TextView) findViewById(R.id.txtProductGroup);
		editPurpose = (EditText) findViewById(R.id.editPurpose);
        editBarcode = (EditText) findViewById(R.id.editTextBarcode);
        txtProductTitle = (TextView) findViewById(R.id.txtProductTitle);
        editCurQuantity = (EditText) findViewById(R.id.editTextCurQuantity);
        editRestQuantity = (EditText) findViewById(R.id.editTextRestQuantity);
        txtRestStatus = (TextView) findViewById(R.id.txtRestStatus);
        lvInventoryDeal = (ListView) findViewById(R.id.lvInventoryDeal);
        lvInventoryResult = (ListView) findViewById(R.id.lvInventoryResult);
        spinnerResult = (Spinner) findViewById(R.id.spinnerResult);

        editBarcode.setOnKeyListener(onBarcodeEnter);
        Intent intent = getIntent();
        mGeneralId = intent.getLongExtra("id", -1);
        // mGeneralId is read before onInitTabs and onFillData because both branch on it.
        mFindByPlu = Utils.getSettings(InventoryNewActivity.this).getBoolean("settings_key_plu_find", false);

        // extract `barcode` prefix and type
        _plu_prefix = getDataBase().getParamValue("PLU_Prefix");
        _plu_type = getDataBase().getParamValue("PLU_Barcode_Type");

        // With "settings_show_rest" off (default on), the expected amount and the difference are
        // hidden but still computed. INVISIBLE keeps their layout space.
        if(!Utils.getSettings(InventoryNewActivity.this).getBoolean("settings_show_rest", true)) {
            findViewById(R.id.editTextRestQuantity).setVisibility(View.INVISIBLE);
            findViewById(R.id.txtRestStatus).setVisibility(View.INVISIBLE);
        }

        // Tabs are built before onFillData, whose background task later switches to "tab2";
        // onRestoreInstanceState, which runs after onCreate, also needs mTabHost.
        onInitTabs();
        onFillData();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Save UI state changes to the savedInstanceState.
      // This bundle will be passed to onCreate if the process is
      // killed and restarted.        
      savedInstanceState.putString("date", txtDate.getText().toString());
      savedInstanceState.putInt("store", spStore.getSelectedItemPosition());
      savedInstanceState.putInt("group", (Integer) txtProductGroup.getTag());
      savedInstanceState.putString("group_name", txtProductGroup.getText().toString());
      savedInstanceState.putString("purpose", editPurpose.getText().toString());
      savedInstanceState.putString("current_tab", mTabHost.getCurrentTabTag());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // Restore UI state from the savedInstanceState.
      // This bundle has also been passed to onCreate.
        txtDate.setText(savedInstanceState.getString("date"));
        spStore.setSelection(savedInstanceState.getInt("store"));
        txtProductGroup.setTag(savedInstanceState.getInt("group"));
        txtProductGroup.setText(savedInstanceState.getString("group_name"));
        editPurpose.setText(savedInstanceState.getString("purpose"));
        mTabHost.setCurrentTabByTag(savedInstanceState.getString("current_tab"));
    }

    /**
     * Defaults come first: the current time as text and group tag 0, which onSaveInventory reads
     * as "no group chosen". The store spinner is filled before an existing document is read,
     * because selecting its store needs the adapter to map the store id to a position.
     */
    private void onFillData(){
    	txtDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    	txtProductGroup.setTag(0);
    	String sql = "SELECT _id,name FROM Stores ORDER BY name";
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, 
		        android.R.layout.simple_spinner_item, 
		        getDataBase().getCursor(sql), 
		        new String[] { "name" }, 
		        new int[] { android.R.id.text1 },
		        Integer.MIN_VALUE);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spStore.setAdapter(adapter);
		
		// A new document (0) or a missing id (-1) keeps the defaults.
		if(mGeneralId>0){
			sql= "SELECT gd.tdate,gd.store_id,pg.name AS group_name,i.group_id,gd.purpose,gd.status FROM GeneralDocs AS gd " +
					" INNER JOIN Inventories AS i ON i.general_id=gd._id INNER JOIN ProductGroups AS pg ON pg._id=i.group_id" +
					" WHERE gd._id="+mGeneralId+" limit 1";
			Cursor cur = getDataBase().getCursor(sql);
			if(cur.moveToFirst()){

				txtDate.setText(cur.getString(cur.getColumnIndex("tdate")));
				spStore.setSelection(Utils.getAdapterPositionById(adapter, cur.getInt(cur.getColumnIndex("store_id"))));
		    	txtProductGroup.setTag(cur.getInt(cur.getColumnIndex("group_id")));
		    	txtProductGroup.setText(cur.getString(cur.getColumnIndex("group_name")));
				editPurpose.setText(cur.getString(cur.getColumnIndex("purpose")));
                // Only status 0 leaves the document open for counting.
                mIsCurrent = cur.getInt(cur.getColumnIndex("status")) == 0;

				// Existing counted rows are shown at once, before any download of expected
				// amounts.
				onFillRestList();

                // Load the rest only if it was not stored before
                if(getDataBase().getIntegerValue("SELECT COUNT(*) FROM InventoryRest WHERE general_id="+mGeneralId, null) == 0)
                    new GetProductRestTask().execute(cur.getInt(cur.getColumnIndex("group_id")), cur.getInt(cur.getColumnIndex("store_id")), (int)mGeneralId);
			}
			// The task already got the group, store and document ids as ints, so the cursor can
			// close here.
			cur.close();
		}
    }

    private void onFillRestList() {
        // A list filled before gives up its cursor to the new one.
        if (mCurRestAdapter != null)
            mCurRestAdapter.changeCursor(null);
        // Each row is one InventoryFlow entry with its first barcode, name, code and counted
        // amount. Clicks open the delete/edit menu in inventoryRestItemClick.
        mCurRestAdapter = new SimpleCursorAdapter(
                this,
                R.layout.list_inventory_rest,
                getRestCursor(),
                new String[] { "barcode", "name", "code", "quantity" },
                new int[] { R.id.txtInventoryRestBarcode, R.id.txtInventoryRestName, R.id.txtInventoryRestCode, R.id.txtInventoryRestQuantity },
                -1);
        lvInventoryDeal.setAdapter(mCurRestAdapter);
        lvInventoryDeal.setOnItemClickListener(inventoryRestItemClick);
    }

    /**
     * The tab tags "tab1", "tab2" and "tab3" are also used by onRestoreInstanceState and
     * GetProductRestTask, so renaming one means changing them all.
     */
    private void onInitTabs() {
        this.mTabHost = (TabHost)findViewById(R.id.tabHost);
        mTabHost.setup();
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec("tab1");
        tabSpec.setIndicator(getResources().getString(R.string.text_tabInventoryMain));
        tabSpec.setContent(R.id.tabInventoryMain);
        mTabHost.addTab(tabSpec);

        tabSpec = mTabHost.newTabSpec("tab2");
        tabSpec.setIndicator(getResources().getString(R.string.text_tabInventoryDeal));
        tabSpec.setContent(R.id.tabInventoryDeal);
        mTabHost.addTab(tabSpec);

        tabSpec = mTabHost.newTabSpec("tab3");
        tabSpec.setIndicator(getResources().getString(R.string.text_tabInventoryResult));
        tabSpec.setContent(R.id.tabInventoryResult);
        mTabHost.addTab(tabSpec);
        
        // The start tab is chosen before the listener is attached, so this first choice neither
        // moves focus nor builds the result list.
        mTabHost.setCurrentTabByTag(mGeneralId > 0 ? "tab2" : "tab1");
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				// Going to the scan tab puts focus back on the barcode field.
				if(tabId.contentEquals("tab2"))
					setFocus();
				
				// The result list is rebuilt each time the tab opens, so it includes scans made
				// since the last visit.
				if(tabId.contentEquals("tab3"))
					onFillResultList();
				
			}
		});
    }

    /**
     * Always starts with the All query. The spinner is filled only on the first call, while it
     * still has no items. Its listener is attached again on each call so that it swaps cursors on
     * the adapter that was just made.
     */
    private void onFillResultList() {
        // The list shown before gives up its cursor to the new one.
        if (lvInventoryResult.getAdapter() != null)
            ((SimpleCursorAdapter) lvInventoryResult.getAdapter()).changeCursor(null);
        final SimpleCursorAdapter _resultListAdapter = new SimpleCursorAdapter(
                this,
                R.layout.list_inventory_result,
                getResultCursor(InventoryResultType.All),
                new String[] { "name", "code", "rest", "quantity", "diff" },
                new int[] { R.id.txtInventoryResultListName, R.id.txtInventoryResultListCode,
                        R.id.txtInventoryResultListRest, R.id.txtInventoryResultListQuantity,
                        R.id.txtInventoryResultListDiff},
                -1);
        lvInventoryResult.setAdapter(_resultListAdapter);
        if(spinnerResult.getCount() == 0) {
            ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.inventories_result_menu, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerResult.setAdapter(adapter);
        }
        spinnerResult.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is used as an InventoryResultType ordinal, so the order of
                // R.array.inventories_result_menu must match the enum order.
                _resultListAdapter.changeCursor(getResultCursor(InventoryResultType.values()[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * quantity is the sum of current_rest over this document's InventoryFlow rows for the product,
     * and diff is quantity minus the expected rest. For example, rest 5 with counted rows 1.0 and
     * 2.5 gives quantity 3.5 and diff -1.5. Rows sort by diff, largest first, so surpluses come
     * before shortages.
     */
    private Cursor getResultCursor(InventoryResultType resultType) {
        String sqlList = "";
        switch (resultType) {
            // Every product with an expected-rest row. IFNULL turns "never counted" into quantity
            // 0, so such a product with rest 4 shows diff -4.
            case All:
                sqlList = "SELECT p._id,p.name,p.code,ir.rest," +
                        "(SELECT IFNULL(SUM(current_rest),0) FROM InventoryFlow WHERE product_id=p._id AND general_id="+mGeneralId+") AS quantity," +
                        "(SELECT IFNULL(SUM(current_rest),0) FROM InventoryFlow WHERE product_id=p._id AND general_id="+mGeneralId+") - ir.rest AS diff" +
                        " FROM Products AS p " +
                        " INNER JOIN InventoryRest AS ir ON ir.product_id=p._id AND ir.general_id="+mGeneralId+
                        " ORDER BY (SELECT IFNULL(SUM(current_rest),0) FROM InventoryFlow WHERE product_id=p._id AND general_id="+mGeneralId+") - ir.rest DESC";
                break;
            // The inner join with InventoryFlow keeps only products counted at least once.
            case Entry:
                sqlList = "SELECT p._id,p.name,p.code,ir.rest,SUM(if.current_rest) AS quantity,SUM(if.current_rest) - ir.rest AS diff" +
                        " FROM Products AS p " +
                        " INNER JOIN InventoryFlow AS if ON if.product_id=p._id AND if.general_id="+mGeneralId +
                        " INNER JOIN InventoryRest AS ir ON ir.product_id=p._id AND ir.general_id="+mGeneralId+
                        " GROUP BY p._id,p.name,p.code,ir.rest" +
                        " ORDER BY SUM(if.current_rest) - ir.rest DESC";
                break;
            // Only products with an expected rest but no counted row. Their quantity is 0 and
            // their diff is minus the rest.
            case NotEntry:
                sqlList = "SELECT p._id,p.name,p.code,ir.rest," +
                        "(SELECT IFNULL(SUM(current_rest),0) FROM InventoryFlow WHERE product_id=p._id AND general_id="+mGeneralId+") AS quantity," +
                        "(SELECT IFNULL(SUM(current_rest),0) FROM InventoryFlow WHERE product_id=p._id AND general_id="+mGeneralId+") - ir.rest AS diff" +
                        " FROM Products AS p " +
                        " INNER JOIN InventoryRest AS ir ON ir.product_id=p._id AND ir.general_id="+mGeneralId+"" +
                        " WHERE p._id NOT IN (SELECT product_id FROM InventoryFlow WHERE general_id="+mGeneralId+")" +
                        " ORDER BY (SELECT IFNULL(SUM(current_rest),0) FROM InventoryFlow WHERE product_id=p._id AND general_id="+mGeneralId+") - ir.rest DESC";
                break;
            // Counted products whose total differs from the rest; HAVING drops products where,
            // say, 3 counted matches rest 3.
            case EntryDiff:
                sqlList = "SELECT p._id,p.name,p.code,ir.rest,SUM(if.current_rest) AS quantity,SUM(if.current_rest) - ir.rest AS diff" +
                        " FROM Products AS p " +
                        " INNER JOIN InventoryFlow AS if ON if.product_id=p._id AND if.general_id="+mGeneralId+"" +
                        " INNER JOIN InventoryRest AS ir ON ir.product_id=p._id AND ir.general_id="+mGeneralId+"" +
                        " GROUP BY p._id,p.code,p.name,ir.rest HAVING SUM(if.current_rest) - ir.rest != 0" +
                        " ORDER BY SUM(if.current_rest) - ir.rest DESC";
                break;
            // Like All, but without products whose diff is 0. Uncounted products with a non-zero
            // rest stay in the list.
            case AllDiff:
                sqlList = "SELECT p._id,p.name,p.code,ir.rest," +
                        "(SELECT IFNULL(SUM(current_rest),0) FROM InventoryFlow WHERE product_id=p._id AND general_id="+mGeneralId+") AS quantity," +
                        "(SELECT IFNULL(SUM(current_rest),0) FROM InventoryFlow WHERE product_id=p._id AND general_id="+mGeneralId+") - ir.rest AS diff" +
                        " FROM Products AS p " +
                        " INNER JOIN InventoryRest AS ir ON ir.product_id=p._id AND ir.general_id="+mGeneralId+
                        " WHERE (SELECT IFNULL(SUM(current_rest),0) FROM InventoryFlow WHERE product_id=p._id AND general_id="+mGeneralId+") - ir.rest != 0" +
                        " ORDER BY (SELECT IFNULL(SUM(current_rest),0) FROM InventoryFlow WHERE product_id=p._id AND general_id="+mGeneralId+") - ir.rest DESC";
                break;
            default:
                break;
        }
        return getDataBase().getCursor(sqlList);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.inventorynew, menu);
		return true;
	}

	/**
	 * Home closes the screen without saving. Items not handled here return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;					
			case R.id.action_inventorynew_save:
				onSaveInventory();
				return true;
			default:
				return false;
		}
	}

	/**
	 * Called after every lookup, row action and switch to the scan tab, so the next scanner input
	 * goes into the barcode field.
	 */
	private void setFocus() {
		editBarcode.requestFocus();
		Utils.HideBarcodeKeyboard(editBarcode, this);
	}

	/**
	 * Group tag 0 and store id 0 both stop the save with a toast. For an existing document only
	 * the purpose is updated, and the screen closes on success. A new document is inserted with
	 * the date text, store, the "settings_key_staff" setting parsed as an int (default "0") and
	 * the group. The screen stays open while its expected amounts download.
	 */
	private boolean onSaveInventory() {
		int groupId = Integer.parseInt(txtProductGroup.getTag().toString());
		int storeId = (int)spStore.getSelectedItemId();
		
		if(groupId == 0) {
    		Toast.makeText(this, R.string.jgufi_ar_aris_archeuli, Toast.LENGTH_SHORT).show();
			return false;
    	}
    	
    	if(storeId == 0){
    		Toast.makeText(this, R.string.sacxobi_ar_aris_archeuli, Toast.LENGTH_SHORT).show();
			return false;
    	}

    	if(mGeneralId > 0){
    		if(getDataBase().UpdateInventory(editPurpose.getText().toString(), mGeneralId))
    			finish();
    	}else if(mGeneralId == 0){
			int inventoryId = getDataBase().InsertInventory(
					editPurpose.getText().toString(),
					txtDate.getText().toString(),
                    storeId,
					Integer.parseInt(Utils.getSettings(InventoryNewActivity.this).getString("settings_key_staff", "0")),
                    groupId);

			// The id is kept before the download starts, so scanning and later saves use the new
			// document.
			if(inventoryId > 0){
				mGeneralId = inventoryId;
				new GetProductRestTask().execute(groupId, storeId, inventoryId);
			}
		}

		// Returns true once both checks pass, whatever the database calls returned.
		return true;
	}

	public void ProductGroup_Click(View v){
		// Only groups whose path starts with the fixed prefix in the LIKE pattern are offered.
		String sql = "SELECT _id,name FROM ProductGroups WHERE path LIKE '0#1#10#%'";
		final Cursor c = getDataBase().getCursor(sql);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ListAdapter adapter = new SimpleCursorAdapter(this, 
		        android.R.layout.simple_list_item_1, 
		        c, 
		        new String[] { "name" }, 
		        new int[] { android.R.id.text1 }, 
		        Integer.MIN_VALUE);
		builder.setTitle(R.string.jgufi)
			.setAdapter(adapter, 
					new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog list is backed by this cursor, so the clicked index is also the
					// cursor row.
					c.moveToPosition(which);
					txtProductGroup.setText(c.getString(c.getColumnIndex("name")));
			    	txtProductGroup.setTag(c.getInt(c.getColumnIndex("_id")));
					c.close();
					dialog.dismiss();
				}
			});
		
		AlertDialog dlg = builder.create();
		// Dismissed without a choice, the dialog still closes its cursor.
		dlg.setOnDismissListener(d -> c.close());
		dlg.show();
	}
	
	/**
	 * ProductsActivity gets this document's id. Its result comes back under request code 1 and
	 * goes to onBarcodeFind.
	 */
	public void btnAddProduct_Click(View v){
		Intent intent = new Intent(this, ProductsActivity.class);
		intent.putExtra("general_id", mGeneralId);
		startActivityForResult(intent, 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // The picker may return a barcode, a product id or both; onBarcodeFind searches by barcode
        // when there is one and otherwise by the id.
        case 1:
            if(resultCode == RESULT_OK)
            	onBarcodeFind(data.getStringExtra("barcode"), data.getLongExtra("product_id", 0));
    		break;
        // row_id 0 means the product just scanned (from btnQuantity_Click). A positive id is an
        // InventoryFlow row chosen in the list. The default -1 is ignored.
        case 2: //Calculator
        	if(resultCode == RESULT_OK){
                long row_id = data.getLongExtra("row_id", -1);
                if(row_id > -1){
                    if(row_id == 0) {
                        onChangeQuantity(data.getStringExtra("value"));
                    }else{
                        onChangeRowQuantity(data.getStringExtra("value"), row_id);
                    }
                }
        	}
        	break;
        }			
	}

	public void btnQuantity_Click(View v){
        onShowCalculator(0);
	}
	
	/**
	 * With row_id 0 and an empty quantity field, no product has been found since clearValues, so
	 * there is nothing to change. The start value is the quantity_current tag, or "1" when that
	 * tag was never set.
	 */
	private void onShowCalculator(long row_id) {
		if(editCurQuantity.getText().toString().isEmpty() && row_id == 0)
			return;

        String value = editCurQuantity.getTag(R.id.quantity_current) == null ? "1" : editCurQuantity.getTag(R.id.quantity_current).toString();
		Intent intent = new Intent(this, CalculatorActivity.class);
		intent.putExtra("value", value);
        intent.putExtra("row_id", row_id);
        intent.putExtra("money_in", true);
		startActivityForResult(intent, 2);
	}

	/**
	 * The tags are reset to 0 so that onChangeQuantity never works on the product from an earlier
	 * scan. The status label goes back to green "ok".
	 */
	private void clearValues() {
        editCurQuantity.setText("");
        editCurQuantity.setTag(R.id.quantity_product, 0);
        editCurQuantity.setTag(R.id.quantity_current, 0);
        editCurQuantity.setTag(R.id.quantity_prev, 0);
        editRestQuantity.setText("");
        txtRestStatus.setText("");
        editBarcode.setText("");
        txtProductTitle.setText("");
        txtRestStatus.setBackgroundColor(getResources().getColor(R.color.green));
        txtRestStatus.setText(R.string.ok);
	}

    /**
     * Nothing happens on a closed document. The barcode query matches any barcode containing the
     * text, with single quotes doubled for SQL, and only products with an expected-rest row in
     * this document. With no barcode, the product id is looked up instead, limited to one row.
     */
    private void onBarcodeFind(final String barcode, final long gproduct_id) {
	    if(!mIsCurrent) return;

        clearValues();
    	String sql = "";
    	if(barcode!=null && !barcode.isEmpty()){
    		sql = "SELECT p._id, p.name, p.code" +
		   		" FROM Products AS p" +
        		" INNER JOIN ProductsBarcodes AS pb ON pb.product_id=p._id" +
                " INNER JOIN InventoryRest AS ir ON ir.product_id=p._id AND ir.general_id="+mGeneralId +
		   		" WHERE pb.barcode LIKE '%"+barcode.replace("'", "''")+"%'";
    	}else{
    		sql = "SELECT p._id,p.name" +
		   		" FROM Products AS p INNER JOIN InventoryRest AS ir ON ir.product_id=p._id AND ir.general_id="+mGeneralId +
                " WHERE p._id = "+gproduct_id+" LIMIT 1";
    	}

    	Cursor c = getDataBase().getCursor(sql);
    	// several products match: let the user pick one
    	if(c.getCount() > 1){
			final ArrayList<Long> listProductsIds = new ArrayList<>();
			ArrayList<String> listProducts = new ArrayList<>();
		
			while(c.moveToNext()){
				listProducts.add(c.getString(1) + " (" + c.getString(2) + ")");
				listProductsIds.add(c.getLong(0));
			}
			c.close();
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.found_products).setItems(Utils.toCharSequence(listProducts), new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onBarcodeFind(null, listProductsIds.get(which));
				}
			});
			AlertDialog dlg = builder.create();
			dlg.show();
			return;
		}else{
            // not getting anything via barcode check PLU
            boolean cFound = c.moveToFirst();
            HashMap plu_info = null;
            if(!cFound && mFindByPlu){
                // try to load product by PLU
                plu_info = Utils.getPLUCode(barcode, _plu_prefix, _plu_type);

                String sql_plu = "SELECT p._id,p.name FROM Products AS p WHERE p.plu_code=" + (Integer) plu_info.get("plu") + " LIMIT 1";
                c.close();
                c = getDataBase().getCursor(sql_plu);
                cFound = c.moveToFirst();
            }

            if (cFound) {
                int id = c.getInt(c.getColumnIndex("_id"));
                // get values
                double rest = getDataBase().getDoubleValue("SELECT rest FROM InventoryRest WHERE product_id="+id+" AND general_id="+mGeneralId + " LIMIT 1", null);
                // quantity is the amount counted for this product before the row about to be
                // inserted.
                double quantity = getDataBase().getDoubleValue("SELECT SUM(current_rest) FROM InventoryFlow WHERE product_id=" + id + " AND general_id=" + mGeneralId, null);

                // set values to screen
                double new_qnt = 1.0;
                if (mFindByPlu && plu_info != null)
                    new_qnt = (Double) plu_info.get("weight") / 1000.0;

                // SAVE TAGS HERE
                editCurQuantity.setText(String.valueOf(new_qnt));
                editCurQuantity.setTag(R.id.quantity_product, id);
                editCurQuantity.setTag(R.id.quantity_current, new_qnt);
                // Whole numbers are kept without ".0", so 3.0 is stored as "3" and 2.5 as "2.5".
                // onChangeQuantity parses this string back.
                editCurQuantity.setTag(R.id.quantity_prev, (int) quantity == quantity ? String.valueOf((int) quantity) : String.valueOf(quantity));

                // The field then reads "1.0 + 3.0": the new amount plus what was counted before.
                if(quantity > 0.0)
                    editCurQuantity.setText(String.format("%s + %s", new_qnt, quantity));

                editRestQuantity.setText((int) rest == rest ? String.valueOf((int) rest) : String.valueOf(rest)); // check rest

                // calculate difference
                double diff_qnt = quantity + new_qnt - rest;
                txtRestStatus.setText((int) diff_qnt == diff_qnt ? String.valueOf((int) diff_qnt) : String.valueOf(diff_qnt));
                if(diff_qnt != 0){
                    txtRestStatus.setBackgroundColor(getResources().getColor(R.color.red));
                }

                // load whole title
                txtProductTitle.setText(c.getString(c.getColumnIndex("name")));

                // Each successful find adds a flow row of 1.0, or of the PLU weight. The list
                // reloads only if the insert succeeded.
                if (getDataBase().InsertInventoryFlow((int) mGeneralId, id, new_qnt)) {
                    mCurRestAdapter.changeCursor(getRestCursor());
                }

            } else { // barcode does not exists
                onPlayError();
                Toast.makeText(this, R.string.axnishnuli_shtrixkodit_saqoneli_ver_moidzebna, Toast.LENGTH_SHORT).show();
            }
        }

        // The several-matches branch closed its cursor and returned earlier, so this closes the
        // cursor of the one-row or not-found paths.
        c.close();
    	setFocus();
    }

	/**
	 * Sets the amount of one InventoryFlow row, picked in the scan list, to the calculator value.
	 * The quantity fields for the current scan are left unchanged.
	 */
	public void onChangeRowQuantity(String row_value, long row_id) {
		double quantity = Double.parseDouble(row_value);

		if(getDataBase().UpdateInventoryFlow(row_id, quantity)) {
            mCurRestAdapter.changeCursor(getRestCursor());
		}
	}

    /**
     * The new value replaces this scan's amount and is added to the earlier total. For example,
     * previous "3", rest 5 and entered 2 give total 5, diff 0, green, and the text "2 +3".
     */
    public void onChangeQuantity(String quantity) {
    	double new_quantity = Double.valueOf(quantity);
    	double currentRest = getDataBase().getDoubleValue("SELECT rest FROM InventoryRest" +
                " WHERE product_id="+editCurQuantity.getTag(R.id.quantity_product)+" AND general_id="+mGeneralId + " LIMIT 1", null);
		double prevQuantity = Double.parseDouble(editCurQuantity.getTag(R.id.quantity_prev).toString());

		double totalQnt = new_quantity + prevQuantity;
		double diffQnt = totalQnt - currentRest;
		
		// set label and textviews
		editCurQuantity.setText(quantity + (prevQuantity > 0 ? " +" + editCurQuantity.getTag(R.id.quantity_prev) : ""));
        editCurQuantity.setTag(R.id.quantity_current, quantity);

        txtRestStatus.setText((int) diffQnt == diffQnt ? String.valueOf((int) diffQnt) : String.valueOf(diffQnt));

		if(diffQnt != 0){
			txtRestStatus.setBackgroundColor(getResources().getColor(R.color.red));
    	}else{
    		txtRestStatus.setBackgroundColor(getResources().getColor(R.color.green));
		}
						
		//update quantity in flow
	    if(getDataBase().UpdateInventoryFlow((int)mGeneralId, Integer.parseInt(editCurQuantity.getTag(R.id.quantity_product).toString()), new_quantity)){
            mCurRestAdapter.changeCursor(getRestCursor());
		}
	    	    	
	    setFocus();
    }

    /**
     * One row per InventoryFlow entry, newest first. _id is the flow row id, so list clicks pass
     * that id to the delete and edit paths. barcode is any one barcode of the product.
     */
    private Cursor getRestCursor(){
        String sql = "SELECT if._id,(SELECT barcode FROM ProductsBarcodes WHERE product_id=p._id LIMIT 1) AS barcode," +
                "p.name,current_rest AS quantity,p.code" +
                " FROM Products AS p INNER JOIN InventoryFlow AS if ON if.product_id=p._id AND if.general_id="+mGeneralId +
                " ORDER BY if._id DESC";

        return getDataBase().getCursor(sql);
    }

    /**
     * The click id is the InventoryFlow row id from getRestCursor. Menu index 0 deletes the row, 1
     * opens the calculator for it and 2 closes the menu. Every choice ends by refocusing the
     * barcode field.
     */
    AdapterView.OnItemClickListener inventoryRestItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(InventoryNewActivity.this);
            builder.setCancelable(true)
                    .setItems(R.array.inventoryresult_menu, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: // delete
                                    if(getDataBase().DeleteInventoryFlow(id)) {
                                        mCurRestAdapter.changeCursor(getRestCursor());
                                        // The deleted row might be the product shown at the top,
                                        // so those fields are reset.
                                        clearValues();
                                    }
                                    break;
                                case 1: // edit quantity
                                    onShowCalculator(id);
                                    break;
                                case 2: // cancel
                                    dialog.dismiss();
                                    break;
                            }
                            setFocus();
                        }
                    });
            AlertDialog dlg = builder.create();
            dlg.show();
        }
    };

    /**
     * Reuses one player for every lookup failure instead of creating one each time.
     */
    private void onPlayError() {
        if (mPlayer == null) {
            mPlayer = MediaPlayer.create(InventoryNewActivity.this, R.raw.barcode_error_2);
        }
        mPlayer.start();
    }

    @Override
    protected void onDestroy() {
        // The error player, if one was made, is released with the screen.
        if (mPlayer != null)
            mPlayer.release();
        super.onDestroy();
    }

    /**
     * Takes the group id, store id and document id, in that order, and asks Sync to store the
     * expected amounts for that document. The date text is passed with spaces turned into ';' and
     * colons into '_', so "10:15:00" becomes "10_15_00".
     */
    private class GetProductRestTask extends AsyncTask<Integer, Void, Boolean> {
        private final ProgressDialog dialog = new ProgressDialog(InventoryNewActivity.this);

        @Override
        protected Boolean doInBackground(Integer... params) {
            Sync sync = new Sync(InventoryNewActivity.this, getDataBase());
            return sync.getInventoryProductsRest(
                    params[0], params[1], params[2], txtDate.getText().toString().replace(" ", ";").replace(":", "_") );
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            // Cancelling only closes the dialog: the download goes on and onPostExecute still
            // runs.
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            dialog.dismiss();

            // On failure no rest rows are stored, so onFillData downloads again the next time the
            // document is opened. On success the scan tab is shown with a fresh list.
            if(!success) {
                Toast.makeText(InventoryNewActivity.this, R.string.nashtebi_ver_chamoitvirta, Toast.LENGTH_LONG).show();
            }else{
                mTabHost.setCurrentTabByTag("tab2");
                onFillRestList();
            }
        }
    }
}
