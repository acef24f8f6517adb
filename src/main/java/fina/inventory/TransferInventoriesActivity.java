/*
 * Lists inventory documents whose SetInventories type is 1, newest first, with date, time,
 * department, group and an uploaded marker. The list is filled through a LoaderManager loader, and
 * any change is shown by restarting that loader. Tapping a row offers four actions: open it in
 * TransferInventoryActivity, upload it in the background, delete it after confirmation, or close
 * the menu. The options menu opens the same editor with id 0 for a new document. A successful
 * upload marks the document's status, which the view binder shows as an icon.
 */
package fina.inventory;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import data.CursorDataLoader;

import fina.main.BaseActivity;
import fina.main.R;

import sync.Sync;

public class TransferInventoriesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView lvTransferInventories;
    private SimpleCursorAdapter mAdapter;
    /**
     * Built in onFillList before initLoader, because onCreateLoader reads it each time the loader
     * is created or restarted.
     */
    private String mQuery;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_inventories);
        setTitle(R.string.gadacemuli_inventarebi);

        lvTransferInventories = (ListView) findViewById(R.id.lvTransferInventories);
        onFillList();
    }

    private void onFillList() {

        // The adapter starts with no cursor, and rows appear once the loader delivers one.
        mAdapter = new SimpleCursorAdapter(this, R.layout.list_inventories,
                null, new String[]{"status", "tdate", "ttime", "store_name", "group_name"},
                new int[]{R.id.imgInventoryListStatus, R.id.txtInventoryListDate, R.id.txtInventoryListTime
                        , R.id.txtInventoryListStore, R.id.txtInventoryListGroup},
                Integer.MIN_VALUE);

        lvTransferInventories.setAdapter(mAdapter);
        lvTransferInventories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {

                AlertDialog.Builder adb=new AlertDialog.Builder(TransferInventoriesActivity.this);
                String[] menu_names=getResources().getStringArray(R.array.inventories_menu);

                adb .setCancelable(true)
                        .setItems(menu_names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        getNewInventory(id);
                                        break;
                                    case 1:
                                        new OnSetInventorySendTask().execute(id);
                                        break;
                                    case 2:
                                        onDeleteInventory(id);
                                        break;
                                    case 3:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        })
                        .create()
                        .show();
            }
        });

        mAdapter.setViewBinder(vBinder);

        // tdate is split into separate date and time columns. The LEFT JOINs keep a document
        // listed even when its group or department row is missing; those names show empty.
        mQuery = "SELECT gd._id,strftime('%Y-%m-%d',gd.tdate) AS tdate,strftime('%H:%M:%S',gd.tdate) AS ttime"
                + ",s.name AS store_name,pg.name AS group_name,gd.status FROM GeneralDocs AS gd "
                + " INNER JOIN SetInventories AS i ON i.general_id=gd._id "
                + " LEFT JOIN ProductGroups AS pg ON pg._id=i.group_id "
                + " LEFT JOIN Departments AS s ON s._id=gd.store_id "
                + " WHERE i.type=1 ORDER BY gd.tdate DESC";

        getLoaderManager().initLoader(0, null, this);

    }

    /**
     * Only the status image is bound here. Returning false for every other view leaves the text
     * columns to the adapter's default binding.
     */
    SimpleCursorAdapter.ViewBinder vBinder = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            if (view == null || view.getId() != R.id.imgInventoryListStatus)
                return false;

            // Any nonzero status, for example 1 after an upload, shows the uploaded icon, and 0
            // clears the image so recycled rows don't keep a stale icon.
            if (cursor.getInt(cursor.getColumnIndex("status")) != 0) {
                ((ImageView) view).setImageResource(R.drawable.ic_uploaded);
            } else {
                ((ImageView) view).setImageDrawable(null);
            }

            return true;
        }
    };


    private void onDeleteInventory(final long id){

        new AlertDialog.Builder(TransferInventoriesActivity.this)
                .setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.diax),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getDataBase().DeleteDoc(id)) {
                            onUpdateRow();
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create().show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.operations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_operation_new:
                getNewInventory(0);
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads for every request and result code, so edits made in the editor appear whatever
        // result it returns.
        onUpdateRow();
    }

    /**
     * The id is passed as the "id" extra, and 0 asks the editor for a new document.
     */
    private void getNewInventory(long id) {
        Intent intent = new Intent(this, TransferInventoryActivity.class);
        intent.putExtra("id", id);
        startActivityForResult(intent, 1);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorDataLoader(this, getDataBase(), mQuery);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor doesn't close the old cursor, which is left to the loader that owns it.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    private void onUpdateRow() {
        // Restarting rather than re-initialising makes the loader run mQuery again and deliver
        // fresh rows.
        getLoaderManager().restartLoader(0, null, this);
    }

    private class OnSetInventorySendTask extends AsyncTask<Long, Void, Boolean> {

        /**
         * Kept from doInBackground so onPostExecute knows which document to mark as uploaded.
         */
        private long mGeneralId;
        private ProgressDialog dialog = new ProgressDialog(TransferInventoriesActivity.this);


        @Override
        protected Boolean doInBackground(Long... params) {
            mGeneralId = params[0];

            Sync sync = new Sync(getApplicationContext(), getDataBase());
            // Building the JSON and sending it both run on the background thread, and only their
            // combined Boolean comes back.
            return sync.SendSetInventory(sync.getSetInventoryJson(params[0]));
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
            dialog.setMessage(getResources().getString(R.string.mimdinareobs_atvirtva));
        }

        @Override
        protected void onPostExecute(Boolean success) {
            dialog.dismiss();
            if (success == true) {
                // The list is reloaded only when the status update succeeds, which turns on the
                // uploaded icon for that row.
                if (getDataBase().UpdateGeneralDocsStatus(mGeneralId)) {
                    onUpdateRow();
                }
            } else {
                Toast.makeText(getApplicationContext()
                        , R.string.atvirtva_ver_shesrulda
                        , Toast.LENGTH_LONG).show();
            }
        }
    }

}
