/*
 * Edits one inventory document through two tabs: a header with date, department, staff and
 * purpose, and a scan tab where each entered barcode is looked up and recorded as a flow row of
 * the document. The "id" extra sets mGeneralId: a positive id loads the stored header and its
 * rows, 0 starts a new document, and -1 is used when the extra is absent. Saving a new header
 * stores the inserted id in mGeneralId, which the row query and the scan insert then use. The
 * barcode lookup runs in a background task whose result fills the detail fields and refreshes the
 * row list.
 */
package fina.inventory;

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
import android.widget.Adapter;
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

import models.InventoryBarcodeDetail;

import sync.Sync;

import utils.Utils;

public class InvInventoryActivity extends BaseActivity {

    private TextView txtDate;
    private Spinner spDepartment;
    private Spinner spStaff;
    private EditText editPurpose;

    private TextView txtName;
    private TextView txtDepartment;
    private TextView txtStaff;
    private TextView txtExplDate;

    /**
     * Document id shared by save, the row query and the scan insert; it changes only when a new
     * header is inserted.
     */
    private long mGeneralId;
    private EditText editBarcode;

    private ListView lvInventoryDeal;
    private SimpleCursorAdapter mProductsAdapter;
    private MediaPlayer mPlayer;
    private TabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inv_inventory);

        setTitle(R.string.inventaris_axcera);

        txtDate = (TextView) findViewById(R.id.txtDate);
        spDepartment = (Spinner) findViewById(R.id.spinnerDepartment);
        spStaff = (Spinner) findViewById(R.id.spinnerStaff);
        editPurpose = (EditText) findViewById(R.id.editPurpose);

        txtName = (TextView) findViewById(R.id.txtName);
        txtDepartment = (TextView) findViewById(R.id.txtDepartment);
        txtStaff = (TextView) findViewById(R.id.txtStaff);
        txtExplDate = (TextView) findViewById(R.id.txtExplDate);

        Intent intent = getIntent();

        mGeneralId = intent.getLongExtra("id", -1);

        lvInventoryDeal = (ListView) findViewById(R.id.lvInventoryDeal);

        editBarcode = (EditText) findViewById(R.id.editTextBarcode);
        editBarcode.setOnKeyListener(onBarcodeEnter);

        onInitTabs();

        onFillData();

        spStaff.requestFocus();
    }

    private void onFillData() {
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // For a new document this text is the date onSaveInventory stores; an existing document
        // overwrites it below with its stored tdate.
        txtDate.setText(date_format.format(new Date()));

        // Both spinner cursors stay open for the screen's lifetime and are closed in onDestroy.
        SimpleCursorAdapter departmentAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,
                getDataBase().getCursor("SELECT _id,name FROM Departments ORDER BY _id"),
                new String[] { "name" },
                new int[] {android.R.id.text1}, Adapter.NO_SELECTION);
        departmentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDepartment.setAdapter(departmentAdapter);

        SimpleCursorAdapter staffAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,
                getDataBase().getCursor("SELECT _id,name FROM Staffs ORDER BY _id"),
                new String[] { "name" },
                new int[]{android.R.id.text1}, Adapter.NO_SELECTION);
        staffAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStaff.setAdapter(staffAdapter);

        // Only a positive id has a stored header; for 0 or -1 the spinners keep their first rows
        // and the date stays the current time.
        if (mGeneralId > 0) {
            Cursor cur = getDataBase().getCursor("SELECT gd.tdate,gd.store_id,gd.purpose,gd.status, gd.staff_id " +
                    "FROM GeneralDocs AS gd " +
                    " INNER JOIN InventoryInventarization AS i ON i.general_id=gd._id WHERE gd._id=" +
                    mGeneralId + " limit 1");

            if (cur.moveToFirst()) {
                txtDate.setText(cur.getString(cur.getColumnIndex("tdate")));
                // The stored store_id and staff_id are passed with each adapter to
                // Utils.getAdapterPositionById, and the returned position selects the spinner row.
                spDepartment.setSelection(Utils.getAdapterPositionById(departmentAdapter,
                                        cur.getInt(cur.getColumnIndex("store_id"))));
                spStaff.setSelection(Utils.getAdapterPositionById(staffAdapter,
                        cur.getInt(cur.getColumnIndex("staff_id"))));
                editPurpose.setText(cur.getString(cur.getColumnIndex("purpose")));
            }

            // This cursor is read once and closed here, unlike the spinner cursors.
            cur.close();
        }

        onFillProductsList();
    }

    private void onInitTabs() {
        mTabHost = (TabHost) findViewById(R.id.tabHost);

        mTabHost.setup();

        TabHost.TabSpec spec = mTabHost.newTabSpec("tab1");
        spec.setIndicator(getResources().getString(R.string.text_tabInventoryMain));
        spec.setContent(R.id.tabInventoryMain);
        mTabHost.addTab(spec);

        spec = mTabHost.newTabSpec("tab2");
        spec.setIndicator(getResources().getString(R.string.axcera));
        spec.setContent(R.id.tabInventoryInventory);
        mTabHost.addTab(spec);

        // An existing document opens straight onto scanning and a new one onto its header. The
        // change listener is added afterwards, so this first choice does not call setFocus.
        if (mGeneralId > 0) {
            mTabHost.setCurrentTabByTag("tab2");
        }
        else {
            mTabHost.setCurrentTabByTag("tab1");
        }

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.contentEquals("tab2")) {
                    // Entering the scan tab clears the barcode field and focuses it for the next
                    // scan.
                    setFocus();
                }
            }
        });
    }

    View.OnKeyListener onBarcodeEnter = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // if the event is a key down event on the enter button
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                String barcode = editBarcode.getText().toString().trim();
                onBarcodeFind(barcode);

                // Consuming the Enter key-down keeps it from reaching the field; the matching
                // key-up still returns false.
                return true;
            }
            return false;
        }
    };

    private void onBarcodeFind(String barcode) {
        new GetInventoryBarcodeTask().execute(barcode);
    }

    private void setFocus() {
        // Every finished lookup and every switch to the scan tab ends here, so each scan starts on
        // an empty, focused field.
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
        int id = item.getItemId();

        switch(id) {
            case R.id.action_inventorynew_save:
                if (onSaveInventory()) {
                    // Moves to the scan tab after saving; for an existing document a successful
                    // update has already finished the activity.
                    mTabHost.setCurrentTabByTag("tab2");
                }
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }

    private boolean onSaveInventory() {
        // getSelectedItemId gives the _id of the selected cursor row, narrowed to int here.
        int storeId = (int)spDepartment.getSelectedItemId();
        int staffId = (int)spStaff.getSelectedItemId();

        if (mGeneralId > 0) {
            // An existing document has only its purpose updated, and the screen closes on success;
            // its date, store and staff are not rewritten.
            if (getDataBase().UpdateInventory(editPurpose.getText().toString(), mGeneralId)) {
                finish();
            }
        }else if (mGeneralId == 0) {
            int InsertedId = getDataBase().InsertInvInventory(editPurpose.getText().toString(),
                    txtDate.getText().toString(), storeId, staffId);

            if (InsertedId > 0) {
                mGeneralId = InsertedId;
            }
        }

        return true;
    }

    private void onFillProductsList() {
        String[] from = new String[] { "barcode", "name", "code" };
        int[] to = new int[] { R.id.txtInventoryRestBarcode, R.id.txtInventoryRestName, R.id.txtInventoryRestCode };

        // This cursor is replaced through changeCursor after each insert or delete and closed in
        // onDestroy.
        mProductsAdapter = new SimpleCursorAdapter(this, R.layout.list_setinventory_products, getProductsCursor(), from, to, -1);
        lvInventoryDeal.setAdapter(mProductsAdapter);
        lvInventoryDeal.setOnItemClickListener(inventoryProductItemClick);
    }

    private Cursor getProductsCursor() {
        // f._id is selected as _id, so the list's item id is the flow row id that the delete
        // option uses. Inner joins drop flow rows whose barcode or product row is missing, and for
        // a new document the filter is general_id=0.
        return getDataBase().getCursor("SELECT f._id,p.name, p.code, ib.barcode " +
                "FROM InventoryInventarizationFlow f " +
                "INNER JOIN InventoryBarcodes AS ib ON ib._id=f.inventory_barcode_id " +
                "INNER JOIN Products AS p ON p._id=ib.product_id " +
                "WHERE f.general_id=" + mGeneralId);
    }

    AdapterView.OnItemClickListener inventoryProductItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(InvInventoryActivity.this);

            builder.setCancelable(true).setItems(R.array.setinventoryresult_menu, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Deletes the clicked flow row by its id through a bound argument;
                            // changeCursor then shows the reloaded rows and, unlike swapCursor,
                            // closes the previous cursor.
                            if (getDataBase().ExecuteDeleteSql("InventoryInventarizationFlow", "_id=?", new String[]{String.valueOf(id)})) {
                                mProductsAdapter.changeCursor(getProductsCursor());
                            }

                            break;
                        case 1:
                            dialog.dismiss();
                            break;
                    }
                }
            }).create().show();
        }
    };

    private void onPlayError(){
        // The player is created on the first error and reused, so later errors replay the same
        // sound without creating another; onDestroy releases it.
        if (mPlayer == null) {
            mPlayer = MediaPlayer.create(this, R.raw.barcode_error_2);
        }

        mPlayer.start();
    }

    @Override
    protected void onDestroy() {
        if (mPlayer != null) {
            // Releasing frees the player's native resources; nulling the field means a later
            // onPlayError creates a fresh player instead of using a released one.
            mPlayer.release();
            mPlayer = null;
        }
        // the spinners' and the list's cursors are this screen's own
        ((SimpleCursorAdapter) spDepartment.getAdapter()).getCursor().close();
        ((SimpleCursorAdapter) spStaff.getAdapter()).getCursor().close();
        mProductsAdapter.getCursor().close();
        super.onDestroy();
    }

    private class GetInventoryBarcodeTask extends AsyncTask<String, Void, InventoryBarcodeDetail> {
        private ProgressDialog dialog  = new ProgressDialog(InvInventoryActivity.this);

        @Override
        protected InventoryBarcodeDetail doInBackground(String... data) {

            // Sync gets the activity as its context together with the database, and the lookup
            // runs off the UI thread.
            Sync sync = new Sync(InvInventoryActivity.this, getDataBase());

            return sync.getInventoryBarcode(data[0]);
        }

        @Override
        protected void onPreExecute() {
            // Both calls run on the UI thread before doInBackground starts, so the dialog is up
            // during the whole lookup.
            dialog.show();
            dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
        }

        @Override
        protected void onPostExecute(InventoryBarcodeDetail barcode) {
            dialog.dismiss();

            // A null result skips both the detail fields and the insert.
            if (barcode != null) {
                txtName.setText(barcode.Name);
                txtDepartment.setText(barcode.Department);
                txtStaff.setText(barcode.Staff);
                txtExplDate.setText(barcode.ExplDate);

                // Stores both the document's selected department and staff and the ones the
                // barcode lookup returned, so each scan keeps both. A new document's header is saved
                // first, so the row gets its id.
                if (mGeneralId == 0) {
                    onSaveInventory();
                }
                // The spinner ids are the current selections read at scan time, which may differ
                // from the header values already saved.
                boolean result = getDataBase().InsertInventoryInventarizationFlow((int)mGeneralId,
                        barcode.BarcodeId,
                        (int)spDepartment.getSelectedItemId(),
                        (int)spStaff.getSelectedItemId(),
                        barcode.DepartmentId,
                        barcode.StaffId);

                if (result) {
                    // Reloads the row list only when the insert reports success.
                    mProductsAdapter.changeCursor(getProductsCursor());
                }
            }
            else {
                // Shows a short fixed toast and plays the error sound; the detail fields keep the
                // previous scan's values.
                Toast.makeText(getApplicationContext(), "\u10e8\u10d4\u10e7\u10d5\u10d0\u10dc\u10d8\u10da\u10d8 \u10e8\u10e2\u10e0\u10d8\u10ee\u10d9\u10dd\u10d3\u10d8\u10d7 \u10d8\u10dc\u10d5\u10d4\u10dc\u10e2\u10d0\u10e0\u10d8 \u10d5\u10d4\u10e0 \u10db\u10dd\u10d8\u10eb\u10d4\u10d1\u10dc\u10d0", Toast.LENGTH_SHORT).show();
                onPlayError();
            }

            // Runs for both outcomes, so the field is empty and focused for the next scan.
            editBarcode.setText("");

            setFocus();
        }
    }
}
