/*
 * Lists stored inventory documents of type 0, newest first, loaded from the local database through
 * a LoaderManager cursor loader. Tapping a row opens a menu to edit the document, send it, delete
 * it, or dismiss the menu. Sending builds JSON for the document and uploads it through Sync, and
 * on success the document's status is updated locally. Each change, and each return from the edit
 * screen, restarts loader 0, which re-runs the query in mQuery. A ViewBinder turns the status
 * column into an uploaded icon.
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

public class SetInventoriesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private ListView lvInventories;
	
	private SimpleCursorAdapter mAdapter;
	/**
	 * Must be set before initLoader, because onCreateLoader reads it to build the loader.
	 */
	private String mQuery;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_inventories);
		setTitle(R.string.minichebuli_inventarebi);
		lvInventories=(ListView)findViewById(R.id.lvSetInventories);
        onFillList();
	}
	
	private void onFillList()
	{
		 // Each column in from is bound to the view at the same index in to. "status" goes to an
		 // ImageView, which only vBinder knows how to fill.
		 final String[] from = {"status", "tdate", "ttime", "store_name", "group_name"};
	     final int[] to = {R.id.imgInventoryListStatus, R.id.txtInventoryListDate, R.id.txtInventoryListTime, R.id.txtInventoryListStore, R.id.txtInventoryListGroup};
	
	     // Starts with no cursor. Rows appear only once onLoadFinished swaps in the loaded cursor.
	     mAdapter = new SimpleCursorAdapter(SetInventoriesActivity.this, R.layout.list_inventories, null, from, to, SimpleCursorAdapter.NO_SELECTION);    
	     lvInventories.setAdapter(mAdapter);
	     lvInventories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, int position, final long id) {
                AlertDialog.Builder b = new AlertDialog.Builder(SetInventoriesActivity.this);
                CharSequence[] items = getResources().getStringArray(R.array.inventories_menu);
                b.setCancelable(true).setItems(items,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The case numbers follow the order of R.array.inventories_menu. Case 3
                        // only closes the menu.
                        switch (which) {
                            case 0: {//დახურვის გარეშე რედაქტირება
                                getNewInventory(id);
                                break;
                            }
                            case 1: {//დახურვა და აქცეპტი
                                new OnSetInventorySendTask().execute(id);
                                break;
                            }
                            case 2: {//წაშლა
                                onDeleteInventory(id);
                                break;
                            }
                            case 3: {
                                dialog.dismiss();
                                break;
                            }
                        }
                    }
                }).create().show();
            }
        });
	     mAdapter.setViewBinder(vBinder);
	     // tdate is split into separate date and time columns for the two text views. The INNER
	     // JOINs drop documents with no SetInventories row or no matching product group. The LEFT
	     // JOIN keeps documents without a store, so store_name comes back null for them.
	     mQuery="SELECT gd._id,strftime('%Y-%m-%d',gd.tdate) AS tdate,strftime('%H:%M:%S',gd.tdate) AS ttime,s.name AS store_name,pg.name AS group_name,gd.status FROM GeneralDocs AS gd "+ 
			    " INNER JOIN SetInventories AS i ON i.general_id=gd._id INNER JOIN ProductGroups AS pg ON pg._id=i.group_id LEFT JOIN Departments AS s ON s._id=gd.store_id WHERE i.type=0 ORDER BY gd.tdate DESC";
	     // Loader id 0 is the same id onUpdateRow restarts, so both refer to this one list.
	     getLoaderManager().initLoader( 0, null, this);
	}

   private void onDeleteInventory(final long id)
   {
       new AlertDialog.Builder(this)
               .setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
               .setCancelable(true)
               .setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                      // The list is re-queried only when DeleteDoc reports success. A failed
                      // delete leaves the list unchanged without any message.
                      if(getDataBase().DeleteDoc(id))onUpdateRow();
                   }
               })
               .setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.cancel();
                   }
               })
               .create().show();
   }

   private class OnSetInventorySendTask extends AsyncTask<Long, Void, Boolean>{

       private ProgressDialog dialog = new ProgressDialog(SetInventoriesActivity.this);
       /**
        * Captured in doInBackground so onPostExecute, which receives only the send result, knows
        * which document to update.
        */
       private long mGeneralId;

       @Override
       protected Boolean doInBackground(Long... params) {
           mGeneralId=params[0];
           Sync sync=new Sync(getApplicationContext(),getDataBase());
           // The JSON is built and sent in the same background call, and the task yields whether
           // sending succeeded.
           return sync.SendSetInventory(sync.getSetInventoryJson(params[0]));
       }

       @Override
       protected void onPreExecute() {
           this.dialog.show();
           this.dialog.setMessage(getResources().getString(R.string.mimdinareobs_atvirtva));
       }

       @Override
       protected void onPostExecute(Boolean isSend) {
           this.dialog.dismiss();
           if (isSend) {
               // The local status is changed only after a successful upload. The row is then
               // re-queried, so vBinder can redraw its icon.
               if (getDataBase().UpdateGeneralDocsStatus(mGeneralId)) onUpdateRow();
           }else{
               Toast.makeText(getApplicationContext(), R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
           }
       }
   }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.operations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_operation_new: {
                // An id of 0 asks SetInventoryActivity for a new document, whereas the edit menu
                // passes an existing row's id.
                getNewInventory(0);
                return true;
            }
            case android.R.id.home: {
                finish();
                return true;
            }
            default:return  false;
        }
    }

    @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data)
     {
        // Reloads whatever the request or result code, so any return from the edit screen
        // refreshes the list.
        onUpdateRow();
     }

     private void getNewInventory(long id)
     {
         Intent intent = new Intent(this, SetInventoryActivity.class);
         intent.putExtra("id",id);
         startActivityForResult(intent, 1);
     }

    @Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		return new CursorDataLoader(this, getDataBase(), mQuery);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		 // Hands the new cursor to the adapter. The loader remains responsible for the cursor it
		 // produced.
		 mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference so it no longer reads a cursor the loader is about to
		// release.
		mAdapter.swapCursor(null);
	}
	
	private void onUpdateRow()
    {
       getLoaderManager().restartLoader(0,null,this);
    }
	
	SimpleCursorAdapter.ViewBinder vBinder=new SimpleCursorAdapter.ViewBinder() {
	     		
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column) {
				// Only the status image is handled here. Returning false for the other views lets
				// SimpleCursorAdapter bind their text in its default way.
				if (view != null) {
		            switch (view.getId()) {    
		                case R.id.imgInventoryListStatus: {
		                	int status=cursor.getInt(cursor.getColumnIndex("status"));
		                	// Any nonzero status shows the uploaded icon. Zero clears the image
		                	// explicitly so a recycled row view doesn't keep another row's icon.
		                	if(status!=0){
		                		((ImageView) view).setImageResource(R.drawable.ic_uploaded);
		                	}else{
		                		((ImageView) view).setImageDrawable(null);
		                	}
		                    return true;
		                }
		        } 
				}
				return false;
			}
	}; 
}
