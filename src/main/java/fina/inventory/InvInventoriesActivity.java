/*
 * Lists the stored inventory documents, newest first, and lets the user open, upload or delete
 * one, or start a new one. Loader 0 runs the query in mQuery and swaps its cursor into the list
 * adapter. Returning from the editor, a delete and a successful upload each restart that loader
 * through onUpdateRow. Tapping a row offers a menu keyed by the row's document id. An upload runs
 * on a background task that updates the document's status after a successful send, and the view
 * binder turns that status into an icon.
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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import data.CursorDataLoader;

import fina.main.BaseActivity;
import fina.main.R;

import sync.Sync;

public class InvInventoriesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView lvInvInventories;
    private SimpleCursorAdapter mAdapter;
    private String mQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inv_inventories);

        setTitle(R.string.axcerili_inventarebi);

        lvInvInventories = (ListView) findViewById(R.id.lvInvInventories);

        onFillList();
    }

    private void onFillList() {
        String[] from = new String[] { "status", "tdate", "ttime", "store_name", "staff_name" };
        int[] to = new int[] { R.id.imgInventoryListStatus, R.id.txtInventoryListDate, R.id.txtInventoryListTime, R.id.txtInventoryListStore, R.id.txtInventoryListGroup };

        mAdapter = new SimpleCursorAdapter(this, R.layout.list_inventories, null, from, to, Adapter.NO_SELECTION);
        lvInvInventories.setAdapter(mAdapter);

        lvInvInventories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(InvInventoriesActivity.this);

                // The cases below act on positions 0 to 3 of this array, so reordering its entries
                // changes which action each item runs, and any entry past position 3 does nothing.
                final String[] options = getResources().getStringArray(R.array.inventories_menu);
                builder.setCancelable(true).setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Opens the editor on this existing document; the same method with
                                // id 0 starts a new one.
                                getNewInventory(id);
                                break;
                            case 1:
                                new OnInvInventorySendTask().execute(id);
                                break;
                            case 2:
                                onDeleteInventory(id);
                                break;
                            case 3:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });

        // vBinder is a field initialised when the activity is constructed, so it already exists by
        // the time onCreate reaches this line.
        mAdapter.setViewBinder(vBinder);

        // strftime splits the single tdate timestamp into separate date and time columns. The
        // inner join keeps only documents that have an inventory row, while the left joins keep
        // documents whose staff or store row is missing, with a null name.
        mQuery = "SELECT gd._id,strftime('%Y-%m-%d',gd.tdate) AS tdate,strftime('%H:%M:%S',gd.tdate) AS ttime," +
                "s.name AS store_name,pg.name AS staff_name,gd.status " +
                "FROM GeneralDocs AS gd " +
                " INNER JOIN InventoryInventarization AS i ON i.general_id=gd._id " +
                "LEFT JOIN Staffs AS pg ON pg._id=gd.staff_id " +
                "LEFT JOIN Departments AS s ON s._id=gd.store_id " +
                "ORDER BY gd.tdate DESC";

        getLoaderManager().initLoader(0, null, this);
    }

    private void onDeleteInventory(final long id) {
        new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
                .setCancelable(true).setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // id is the captured document id; which is only the dialog button index.
                if (getDataBase().DeleteDoc(id)) {
                    // Restarting the loader reruns the query so the deleted document leaves the
                    // list.
                    onUpdateRow();
                }
            }
        }).setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.operations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch(id) {
            case R.id.action_operation_new:
                // Id 0 tells the editor to create a new document instead of loading a stored one.
                getNewInventory(0);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads whatever the request or result code, since the editor inserts and updates rows
        // directly in the database.
        onUpdateRow();
    }

    private void getNewInventory(long id) {
        Intent intent = new Intent(this, InvInventoryActivity.class);
        intent.putExtra("id", id);
        // Request code 1 is not checked on return; any result triggers the reload.
        startActivityForResult(intent, 1);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorDataLoader(this, getDataBase(), mQuery);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cur) {
        mAdapter.swapCursor(cur);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Handles only the status image; returning false for every other view leaves the text columns
     * to the adapter's default binding.
     */
    SimpleCursorAdapter.ViewBinder vBinder = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cur, int index) {

            if (view != null && view.getId() == R.id.imgInventoryListStatus) {
                int status = cur.getInt(cur.getColumnIndex("status"));

                // A nonzero status shows the uploaded icon. The else branch clears the image
                // because list rows are recycled and would otherwise keep a previous row's icon.
                if (status != 0) {
                    ((ImageView)view).setImageResource(R.drawable.ic_uploaded);
                }
                else {
                    ((ImageView)view).setImageDrawable(null);
                }

                // True tells the adapter this view is bound, so it skips its own binding, which
                // for an ImageView would try to use the status number as an image source.
                return true;
            }

            return false;
        }
    };

    private void onUpdateRow() {
        getLoaderManager().restartLoader(0, null, this);
    }

    private class OnInvInventorySendTask extends AsyncTask<Long, Void, Boolean> {
        /**
         * Created with the task on the UI thread, shown in onPreExecute and dismissed in
         * onPostExecute whatever the outcome.
         */
        private ProgressDialog dialog  = new ProgressDialog(InvInventoriesActivity.this);
        private long mGeneralId;

        @Override
        protected Boolean doInBackground(Long... data) {
            // Kept in a field because onPostExecute receives only the Boolean result and needs the
            // id to update the document.
            mGeneralId = data[0];

            Sync sync = new Sync(getApplicationContext(), getDataBase());

            // Builds the document's JSON and sends it on the background thread; the returned flag
            // decides what onPostExecute does.
            return sync.SendInvInventory(sync.getInvInventoryJson(data[0]));
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
            dialog.setMessage(getResources().getString(R.string.mimdinareobs_atvirtva));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();

            if (result) {
                // The status is updated and the list reloaded only after a successful send; a
                // failed send leaves the status as it was and shows a long toast.
                if (getDataBase().UpdateGeneralDocsStatus(mGeneralId)) {
                    onUpdateRow();
                }
            }
            else {
                Toast.makeText(getApplicationContext(), R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
            }
        }
    }
}
