/*
 * Lists inventory documents and lets the user open, upload or delete each one. A loader runs
 * `mQuery` through `CursorDataLoader` and hands the cursor to a `SimpleCursorAdapter`. The
 * `vBinder` turns the status column into an upload icon. Any change goes through `onUpdateRow`,
 * which restarts the loader so the whole list is queried again: a successful send, a delete, or
 * returning from `InventoryNewActivity`. Because `onCreateLoader` reads `mQuery`, the query must
 * be built before `initLoader` is called.
 */
package fina.main;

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

import sync.Sync;

public class InventoriesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	private ListView lvInventories;
	private SimpleCursorAdapter mAdapter;
	private String mQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inventories);
		lvInventories = (ListView) findViewById(R.id.lvInventories);

		onFillList();
	}

	private void onFillList() {
		// The adapter starts with no cursor; rows appear once onLoadFinished swaps one in. The
		// status column maps to an ImageView, which only renders through vBinder.
		mAdapter = new SimpleCursorAdapter(this, R.layout.list_inventories, null, new String[] { "status", "tdate", "ttime", "store_name", "group_name" }, new int[] { R.id.imgInventoryListStatus, R.id.txtInventoryListDate, R.id.txtInventoryListTime, R.id.txtInventoryListStore, R.id.txtInventoryListGroup }, Adapter.NO_SELECTION);
		lvInventories.setAdapter(mAdapter);

		lvInventories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(InventoriesActivity.this);
				String[] items = getResources().getStringArray(R.array.inventories_menu);
				builder.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cases follow the order of R.array.inventories_menu: 0 open, 1 upload, 2
						// delete, 3 close.
						switch (which) {
						case 0:
							getNewInventory(id);
							break;
						case 1:
							new OnInventorySendTask().execute(id);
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

		// Set after the adapter is created; views for which the binder returns false fall back to
		// the adapter's default text binding.
		mAdapter.setViewBinder(vBinder);

		// _id is required by the cursor adapter. tdate is split into separate date and time
		// strings for the two text views. Because the joins are inner joins, a document that lacks
		// a matching Inventories, ProductGroups or Stores row is not listed. Newest documents come
		// first.
		mQuery = "SELECT gd._id,strftime('%Y-%m-%d',gd.tdate) AS tdate,strftime('%H:%M:%S',gd.tdate) AS ttime,s.name AS store_name,pg.name AS group_name,gd.status ";
		mQuery = mQuery + "FROM GeneralDocs AS gd  ";
		mQuery = mQuery + "INNER JOIN Inventories AS i ON i.general_id=gd._id ";
		mQuery = mQuery + "INNER JOIN ProductGroups AS pg ON pg._id=i.group_id ";
		mQuery = mQuery + "INNER JOIN Stores AS s ON s._id=gd.store_id ";
		mQuery = mQuery + "ORDER BY gd.tdate DESC";

		// Loader id 0 must match the id restarted in onUpdateRow.
		getLoaderManager().initLoader(0, null, this);
	}

	private class OnInventorySendTask extends AsyncTask<Long, Void, Boolean> {
		/**
		 * Saved in the background step so onPostExecute knows which document to mark as sent.
		 */
		private long mGeneralId;
		private ProgressDialog dialog = new ProgressDialog(InventoriesActivity.this);

		@Override
		protected Boolean doInBackground(Long... params) {
			mGeneralId = params[0];
			Sync sync = new Sync(getApplicationContext(), getDataBase());
			// The document is serialised to JSON and uploaded in one call on the worker thread;
			// the returned flag decides what onPostExecute does.
			return sync.SendInventory(sync.getInventoryJson(params[0]));
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
			dialog.setMessage(getResources().getString(R.string.mimdinareobs_atvirtva));
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			dialog.dismiss();
			if (success) {
				// The document's status is updated only after a successful upload; a nonzero
				// status then shows the uploaded icon once the list reloads.
				boolean result = getDataBase().UpdateGeneralDocsStatus(mGeneralId);
				if (result) {
					onUpdateRow();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
			}
		}

	}

	private void onDeleteInventory(final long id) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri)).setCancelable(true).setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				boolean result = getDataBase().DeleteDoc(id);
				if (result) {
					onUpdateRow();
				}
			}
		}).setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).create();
		alertDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.operations, menu);
		// The shared operations menu is reused here, with its date action hidden.
		menu.findItem(R.id.action_operation_date).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_operation_new:
			// Passes 0 in place of a row id, unlike the list's open action, which passes the
			// selected document's id.
			getNewInventory(0);
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list reloads whatever the request or result code, so changes made in the child
		// screen always show.
		onUpdateRow();
	}

	private void getNewInventory(long id) {
		Intent intent = new Intent(this, InventoryNewActivity.class);
		intent.putExtra("id", id);
		startActivityForResult(intent, 1);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorDataLoader(this, getDataBase(), mQuery);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		mAdapter.swapCursor(null);
	}

	SimpleCursorAdapter.ViewBinder vBinder = new SimpleCursorAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Returning true tells the adapter the status image is handled here; returning false
			// for every other view leaves text binding to the adapter.
			if (view != null && view.getId() == R.id.imgInventoryListStatus) {
				int fId = cursor.getColumnIndex("status");
				// Example: status 1 shows ic_uploaded, while status 0 clears the image so a
				// recycled row does not keep an old icon.
				if (cursor.getInt(fId) != 0) {
					((ImageView) view).setImageResource(R.drawable.ic_uploaded);
				} else {
					((ImageView) view).setImageDrawable(null);
				}

				return true;
			}
			return false;
		}
	};

	private void onUpdateRow() {
		// Discards the current loader and runs the query again; the fresh cursor arrives through
		// onLoadFinished.
		getLoaderManager().restartLoader(0, null, this);
	}
}
