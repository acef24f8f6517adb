/*
 * Edits one inventory document, either new or existing, and manages its product barcodes. The
 * header is stored in GeneralDocs and SetInventories, with a date, department, staff member,
 * product group and purpose. Its barcode rows are kept in InventoryInventoryFlow. mGeneralId ties
 * the two together: the header form, the product list query and each insert and delete all key on
 * it. A new document (id 0) gets a real id the first time its header is saved, either from the
 * menu or just before its first barcode row is added. Barcodes are picked in
 * BarcodeProductsActivity and then typed into a dialog, and each one is checked for duplicates
 * before it is inserted.
 */
package fina.inventory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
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

import fina.barcodeprint.BarcodeProductsActivity;
import fina.main.BaseActivity;
import fina.main.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import sync.Sync;

import utils.Utils;

public class SetInventoryActivity extends BaseActivity {

    private TextView txtDate, txtProductGroup;
    private Spinner spDepartment, spStaff;
    private EditText editPurpose;
    private ListView lvInventoryDeal;
    private SimpleCursorAdapter mProductsAdapter;
    private TabHost mTabHost;

    /**
     * Created lazily by onPlayError and reused for every error sound, then released in onDestroy.
     */
    private MediaPlayer mPlayer;
    /**
     * GeneralDocs id of the document being edited: above 0 for a stored document, 0 for a new
     * unsaved one. It falls back to -1 when the intent carries no "id" extra.
     */
    private long mGeneralId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_inventory);
        setTitle(R.string.inventaris_minicheba);

        txtDate = (TextView) findViewById(R.id.txtDate);
        spDepartment = (Spinner) findViewById(R.id.spinnerDepartment);
        spStaff = (Spinner) findViewById(R.id.spinnerStaff);
        txtProductGroup = (TextView) findViewById(R.id.txtProductGroup);
        editPurpose = (EditText) findViewById(R.id.editPurpose);
        // Read before onInitTabs and onFillData, because both branch on whether the document
        // already exists.
        mGeneralId=getIntent().getLongExtra("id", -1);
        lvInventoryDeal = (ListView) findViewById(R.id.lvInventoryDeal);
        onInitTabs();
        onFillData();

        // Runs Sync.setInventoryInventoryBarcodes off the main thread once per activity creation.
        new GetProductBarcodesTask().execute();
    }

    private void onInitTabs() {
        mTabHost = (TabHost) findViewById(R.id.tabHost);
        mTabHost.setup();
        TabHost.TabSpec tabSpec1 = mTabHost.newTabSpec("tab1");
        tabSpec1.setIndicator(getResources().getString(R.string.text_tabInventoryMain));
        tabSpec1.setContent(R.id.tabInventoryMain);
        mTabHost.addTab(tabSpec1);

        TabHost.TabSpec tabSpec2 = mTabHost.newTabSpec("tab2");
        tabSpec2.setIndicator(getResources().getString(R.string.axcera));
        tabSpec2.setContent(R.id.tabInventoryInventory);
        mTabHost.addTab(tabSpec2);

        // A stored document opens straight on its product tab, and a new one opens on the header
        // form.
        mTabHost.setCurrentTabByTag(mGeneralId>0 ? "tab2":"tab1");
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) { }
        });
    }


    private void onFillData() {
        // The date shows the current time by default; for a stored document the saved tdate
        // overwrites it below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        txtDate.setText(sdf.format(new Date()));
        // The tag holds the chosen ProductGroups id, and 0 means no group is chosen yet;
        // onSaveInventory refuses to save while it is 0.
        txtProductGroup.setTag(0);

        // The query selects _id, so getSelectedItemId on this spinner later returns the
        // department's database id rather than its position.
        SimpleCursorAdapter departmentAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item
                , getDataBase().getCursor("SELECT _id,name FROM Departments ORDER BY _id")
                , new String[]{"name"}, new int[]{android.R.id.text1}, Integer.MIN_VALUE);
        departmentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDepartment.setAdapter(departmentAdapter);

        SimpleCursorAdapter staffAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item
                , getDataBase().getCursor("SELECT _id,name FROM Staffs ORDER BY _id")
                , new String[]{"name"}, new int[]{android.R.id.text1}, Integer.MIN_VALUE);
        staffAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStaff.setAdapter(staffAdapter);

        if(mGeneralId>0){
            // One query joins the document header, its SetInventories row and the group name, so a
            // document with no matching group row fills nothing.
            Cursor cSetInventory=getDataBase().getCursor("SELECT gd.tdate,gd.store_id,pg.name AS group_name,i.group_id,gd.purpose,gd.status"
                    +", i.staff_id FROM GeneralDocs AS gd "
                    +" INNER JOIN SetInventories AS i ON i.general_id=gd._id INNER JOIN ProductGroups AS pg ON pg._id=i.group_id "
                    +" WHERE gd._id="+mGeneralId+" limit 1");
            if(cSetInventory.moveToFirst()){
                txtDate.setText(cSetInventory.getString(cSetInventory.getColumnIndex("tdate")));
                // The stored store_id and staff_id are mapped back to positions in each spinner's
                // cursor, so the same rows are selected again.
                spDepartment.setSelection(Utils.getAdapterPositionById(departmentAdapter,cSetInventory.getInt(cSetInventory.getColumnIndex("store_id"))));
                spStaff.setSelection(Utils.getAdapterPositionById(staffAdapter,cSetInventory.getInt(cSetInventory.getColumnIndex("staff_id"))));
                txtProductGroup.setTag(cSetInventory.getInt(cSetInventory.getColumnIndex("group_id")));
                txtProductGroup.setText(cSetInventory.getString(cSetInventory.getColumnIndex("group_name")));
                editPurpose.setText(cSetInventory.getString(cSetInventory.getColumnIndex("purpose")));
            }
            cSetInventory.close();
        }

        // Called last, after mGeneralId is final, so the list query selects the rows of this
        // document.
        onFillProductsList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inventorynew, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_inventorynew_save:
                // The view switches to the product tab only after a successful save. A stored
                // document also closes itself inside onSaveInventory once its update succeeds.
                if(onSaveInventory()){
                    mTabHost.setCurrentTabByTag("tab2");
                }
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    private boolean onSaveInventory(){
        // The tag is set as an Integer, so it is parsed back through its text form.
        int groupId =Integer.parseInt(txtProductGroup.getTag().toString());
        int store_id = (int) spDepartment.getSelectedItemId();
        int staff_id = (int) spStaff.getSelectedItemId();

        if (groupId==0){
            Toast.makeText(this,R.string.jgufi_ar_aris_archeuli,Toast.LENGTH_SHORT).show();
            return false;
        }

        // For a stored document only the purpose is written back. For a new one the whole header
        // is inserted and its new id replaces the 0, so later saves and barcode rows attach to it.
        if(mGeneralId>0){
            if(getDataBase().UpdateInventory(editPurpose.getText().toString(),mGeneralId)){
                finish();
            }
        }else if(mGeneralId==0){
            int generalId=getDataBase().InsertSetInventory(editPurpose.getText().toString(),txtDate.getText().toString()
                    ,store_id,Integer.parseInt(Utils.getSettings(this).getString("settings_key_staff","0"))
                    ,groupId,staff_id,0);
            if(generalId>0){
                mGeneralId=generalId;
            }
        }

        // Also returns true when the update or insert reports failure; false is returned only for
        // a missing group.
        return true;
    }



    /**
     * The list's _id is the InventoryInventoryFlow row id, so click handlers receive that id
     * directly.
     */
    private void onFillProductsList() {

        mProductsAdapter = new SimpleCursorAdapter(this, R.layout.list_setinventory_products,
                getProductsCursor(), new String[]{"barcode", "name", "code"},
                new int[]{R.id.txtInventoryRestBarcode, R.id.txtInventoryRestName, R.id.txtInventoryRestCode},
                -1);

        lvInventoryDeal.setAdapter(mProductsAdapter);
        lvInventoryDeal.setOnItemClickListener(inventoryProductItemClick);


    }

    /**
     * Offers a menu for the tapped barcode row: item 0 deletes that row by its id and reloads the
     * list, and item 1 only closes the menu.
     */
    AdapterView.OnItemClickListener inventoryProductItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {

            new AlertDialog.Builder(SetInventoryActivity.this)
                    .setCancelable(true)
                    .setItems(R.array.setinventoryresult_menu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int itemPosition) {
                            switch (itemPosition) {
                                case 0:
                                    if (getDataBase().DeleteSetInventoryFlow(id)) {
                                        // changeCursor closes the previous cursor, so each reload
                                        // does not leave the old query open.
                                        mProductsAdapter.changeCursor(getProductsCursor());
                                    }
                                    break;
                                case 1:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    })
                    .create()
                    .show();
        }
    };


    /**
     * The products are inner-joined to Products, so a barcode row whose product no longer exists
     * is not listed.
     */
    private Cursor getProductsCursor() {
        return getDataBase().getCursor("SELECT f._id,p.name, p.code, f.barcode FROM InventoryInventoryFlow f" +
                        " INNER JOIN Products AS p ON p._id=f.product_id WHERE f.general_id=" + mGeneralId);
    }

    /**
     * Its public View-taking signature matches an android:onClick handler. Dialog positions line
     * up with cursor rows because the adapter is built on this same cursor.
     */
    public void ProductGroup_Click(View view) {
        final Cursor c = getDataBase().getCursor("SELECT _id,name FROM ProductGroups WHERE path LIKE '0#3#40#%'");

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c
                , new String[]{"name"}
                , new int[]{android.R.id.text1}, Integer.MIN_VALUE);

        adb.setTitle(R.string.jgufi).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                c.moveToPosition(position);
                txtProductGroup.setText(c.getString(c.getColumnIndex("name")));
                txtProductGroup.setTag(c.getInt(c.getColumnIndex("_id")));
                // The cursor is closed on a pick here and on cancel below, because the dialog
                // holds the only reference to it.
                c.close();
                dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                c.close();
            }
        }).create().show();

    }

    public void btnAddProduct_Click(View view) {
        Intent intent = new Intent(this, BarcodeProductsActivity.class);
        // A stored document narrows the product picker to its saved group's path. A new one uses
        // the first group under the same path prefix used by ProductGroup_Click.
        if(mGeneralId>0){
            intent.putExtra("path", getDataBase().getStringValue(
                    "SELECT path FROM ProductGroups WHERE _id=" + txtProductGroup.getTag().toString()+ " LIMIT 1",null));
        }else{
            intent.putExtra("path", getDataBase().getStringValue(
                    "SELECT path FROM ProductGroups WHERE path LIKE '0#3#40#%' LIMIT 1",null));
        }
        // Request code 1 is the only one onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The chosen product arrives as the "product_id" extra. The barcode for it is then typed
        // in a dialog instead of coming back from the picker.
        if (resultCode == RESULT_OK && requestCode == 1) {

            // The input field is built in code with black text so it stays readable inside the
            // dialog.
            final EditText edit = new EditText(getApplicationContext());
            edit.setFocusable(true);
            edit.setTextColor(Color.BLACK);
            new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.shtrixkodi))
                    .setView(edit)
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.shenaxva), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String barcode = edit.getText().toString().trim();
                            // A blank or all-space entry adds nothing and gives no feedback.
                            if (!barcode.isEmpty()) {
                                // escape quotes so the typed barcode stays a literal in the queries
                                String sqlBarcode = barcode.replace("'", "''");
                                // The checks run in order: product already in this document, then
                                // barcode already in this document, then barcode already in
                                // InventoryBarcodes. The first match stops the add and plays the
                                // error sound. A missing product_id is read as -1. A new document's
                                // header is saved before its first row, so the row gets its id.
                                if (getDataBase().getIntegerValue("SELECT COUNT(*) FROM InventoryInventoryFlow WHERE general_id=" + mGeneralId + " AND product_id=" + (int) data.getLongExtra("product_id", -1) + " ", null) > 0) {
                                    Toast.makeText(getApplicationContext(), "საქონელი უკვე დამატებულია", Toast.LENGTH_SHORT).show();
                                    onPlayError();
                                    return;
                                } else if (getDataBase().getIntegerValue("SELECT COUNT(*) FROM InventoryInventoryFlow WHERE general_id=" + mGeneralId + " AND  barcode='" + sqlBarcode + "' ", null) > 0) {
                                    Toast.makeText(getApplicationContext(), "შტრიხკოდი უკვე დამატებულია", Toast.LENGTH_SHORT).show();
                                    onPlayError();
                                    return;
                                } else if (getDataBase().getIntegerValue("SELECT COUNT(*) FROM InventoryBarcodes WHERE barcode='" + sqlBarcode + "' ", null) > 0) {
                                    Toast.makeText(getApplicationContext(), "შტრიხკოდი უკვე არსებობს", Toast.LENGTH_SHORT).show();
                                    onPlayError();
                                    return;
                                } else if ((mGeneralId != 0 || onSaveInventory()) && getDataBase().InsertInventoryInventoryFlow((int) mGeneralId, (int) data.getLongExtra("product_id", -1), barcode)) {
                                    mProductsAdapter.changeCursor(getProductsCursor());
                                }
                            }
                        }
                    }).setNegativeButton(R.string.daxurva, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();

        }
    }

    /**
     * MediaPlayer.start replays the same clip after it finishes, so one player serves repeated
     * errors.
     */
    private void onPlayError() {
        if (mPlayer == null)
            mPlayer = MediaPlayer.create(this, R.raw.barcode_error_2);
        mPlayer.start();
    }

    @Override
    protected void onDestroy() {
        // The player is released first because it holds native resources. Setting it to null keeps
        // onPlayError from reusing a released instance.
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



    /**
     * The returned Boolean is available in onPostExecute, but neither hook changes the UI, so the
     * screen never waits on this sync.
     */
    private class GetProductBarcodesTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Sync sync = new Sync(SetInventoryActivity.this,getDataBase());
            return sync.setInventoryInventoryBarcodes();
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

}
