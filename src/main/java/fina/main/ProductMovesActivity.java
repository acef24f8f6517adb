/*
 * Shows the product-move documents for one chosen day, with the destination store, amount and
 * upload status, plus a total of all amounts. updateQuery builds the SQL from _date and restarts
 * loader 0; onCreateLoader reads mQuery, so the query must be set before each restart, and
 * onLoadFinished swaps in the cursor and recomputes the total. Tapping a row offers send, delete
 * or cancel. Sending runs Sync in OnMoveSendTask and then marks the document as sent; deleting
 * asks for confirmation first. Both paths, and a RESULT_OK from ProductMoveActivity, reload the
 * list through onUpdateRow.
 */
package fina.main;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import data.CursorDataLoader;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import sync.Sync;

import utils.Utils;

public class ProductMovesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private ListView lvOrders;
	private String mQuery;
	/**
	 * Day being shown, always in yyyy-MM-dd form; the query filter and ShowCalendar's fixed-offset
	 * parsing both depend on that exact layout.
	 */
	private String _date;
	private SimpleCursorAdapter mCursorAdapter;
	private TextView txtSumm;
	private DecimalFormat df;
	
	
    // Заменяем картинку статуса на соответствующую иконку
    SimpleCursorAdapter.ViewBinder vBinder = new SimpleCursorAdapter.ViewBinder() {
		// Handles only the status image: a nonzero status shows the uploaded icon, and zero clears
		// the image so a recycled row view does not keep an old icon. Returning false for every
		// other view lets the adapter bind text as usual.
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if (view!=null) {
				if (view.getId() == R.id.imgInventoryListStatus){
					// The status is looked up by column name rather than through columnIndex.
					int status=cursor.getInt(cursor.getColumnIndex("status"));
					if (status!=0)
					{
						((ImageView) view).setImageResource(R.drawable.ic_uploaded);
					}
					else
					{
						((ImageView) view).setImageDrawable(null);
					}
					return true;
				}
			}			
			return false;
		}
  };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_moves);
		Calendar calendar = Calendar.getInstance();
		// The list opens on today's date.
		_date = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH); 	
		// df is the English-locale number format, so the total always uses a dot as the decimal
		// separator, with at most two decimals. With grouping off, no thousands separators are added.
		df = (DecimalFormat)nf;
		df.applyPattern(Utils.getDecimaNumberZeros(2));
		df.setGroupingUsed(false);
		
		// from and to pair up by position; the status column feeds the image handled by vBinder,
		// and amount goes into the view named Group.
		String[] from = { "status", "tdate", "ttime","store_name", "amount" };
		int[] to = { R.id.imgInventoryListStatus,R.id.txtInventoryListDate,R.id.txtInventoryListTime, R.id.txtInventoryListStore, R.id.txtInventoryListGroup };
		
		// The adapter starts with no cursor and flag 0, so it registers no content observer;
		// refreshing relies on restarting the loader.
		mCursorAdapter = new SimpleCursorAdapter(this,
				R.layout.list_inventories, 
				null,
				from, 
				to,
				0);
		
		
		txtSumm=(TextView)findViewById(R.id.txt_OperFullSum);
		
		lvOrders = (ListView) findViewById(R.id.lvOrders);
		lvOrders.setAdapter(mCursorAdapter);
		
		lvOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
				
			    final AlertDialog.Builder alert = new AlertDialog.Builder(ProductMovesActivity.this);	    
                String[] _pOutItems=getResources().getStringArray(R.array.outs_menu);
			    // The dialog maps items by index (0 send, 1 delete, 2 close), so the order of the
			    // outs_menu array must match this switch.
			    alert.setCancelable(true).setItems(_pOutItems,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which)
						{
							case 0:							
								// Moves the adapter's cursor to the tapped row to read its status;
								// only rows with status 0 are sent, and the others get a toast
								// instead.
								Cursor cursor=mCursorAdapter.getCursor();
								cursor.moveToPosition(position);
								int status=cursor.getInt(cursor.getColumnIndex("status"));
								if (status==0)
									new OnMoveSendTask().execute((int)id);
								else
									Toast.makeText(getApplicationContext(),R.string.shesxidva_ukve_atvirtulia, Toast.LENGTH_SHORT).show();									
								break;
							case 1:
								onDeleteMove(id);
								break;
							case 2:
								dialog.dismiss();
								break;
						}
					}
				}).create().show();				
			}
		});
		
		mCursorAdapter.setViewBinder(vBinder);     
		
		
		
		
		updateQuery();
	}
	
	
	/**
	 * Walks every row of the current cursor and adds up amount; a null or empty cursor gives 0.
	 * For example, amounts 10.5 and 2.25 give 12.75, shown after the jami_dot text.
	 */
	private void setSumm() {
	    Cursor cursor=mCursorAdapter.getCursor();  
	    double sum=0.0;
        if(cursor!=null&&cursor.moveToFirst())
        {
            do {                   
                sum=sum+cursor.getDouble(cursor.getColumnIndex("amount"));
            }
            while(cursor.moveToNext());            
        }
		txtSumm.setText(getResources().getString(R.string.jami_dot)+df.format(sum));
    }
	
	
	
	
	/***
	* Обновление запроса и перезагрузка таблицы
	*/
	private void updateQuery() {
		
		// Matches the day part of gd.tdate against _date, takes the store name from store_to and
		// lists the newest first; _date is placed directly into the SQL text.
		mQuery = "SELECT gd._id,"
				+ "strftime('%Y-%m-%d',gd.tdate) AS tdate,"
				+ "strftime('%H:%M:%S',gd.tdate) AS ttime, "
				+ "s.name AS store_name,o.amount,gd.status "
				+ "FROM GeneralDocs AS gd "
				+ " INNER JOIN ProductsMove AS o ON o.general_id=gd._id "
				+ " INNER JOIN Stores AS s ON s._id=o.store_to "
				+ "WHERE strftime('%Y-%m-%d',gd.tdate)='"+_date+"'"
				+ " ORDER BY gd.tdate DESC";
		
		// restartLoader is used instead of initLoader so that a new loader is built and picks up
		// the new mQuery.
		getLoaderManager().restartLoader(0, null, this);	
	}

	
	/**
	 * Deletes only after the positive button, and reloads only when DeleteDoc reports true.
	 */
	private void onDeleteMove(final long generalId) {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProductMovesActivity.this);    	
        alertDialogBuilder
             .setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
             .setCancelable(true)
             .setPositiveButton(getResources().getString(R.string.diax),
              new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,int id) {
        	   if (getDataBase().DeleteDoc(generalId)){	   
        		   onUpdateRow();
        	   }    	   	   
              }
            })
           .setNegativeButton(getResources().getString(R.string.ara),
             new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
             }
           });

		  // create alert dialog
		  AlertDialog alertDialog = alertDialogBuilder.create();
		  // show it
		  alertDialog.show(); 		
    }
	
	
	
	/**
	 * Shows a progress dialog, then builds the move's JSON and sends it off the main thread. On
	 * success the document's status is updated, so the row gets the uploaded icon after the
	 * reload; on failure a toast is shown and the status stays 0.
	 */
	private class OnMoveSendTask extends AsyncTask <Integer, Void, Boolean> {
		private ProgressDialog dialog = new ProgressDialog(ProductMovesActivity.this);
		private int mGeneralId;
		
		@Override
		protected Boolean doInBackground(Integer... generalId) {
			
			// Kept in a field because onPostExecute gets only the result, not the id.
			mGeneralId=generalId[0];

			Sync _sync = new Sync(getApplicationContext(), getDataBase());
			
			return _sync.SendMove(_sync.getMoveJson(generalId[0]));
		}		
		@Override
		protected void onPreExecute(){
			dialog.show();
			dialog.setMessage(getResources().getString(R.string.mimdinareobs_atvirtva));
		}
		@Override 
		protected void onPostExecute(Boolean isSuccess) {
			dialog.dismiss();
			if (isSuccess){
				// Если все ок, то помечаем документ в БД, что он уже отправлен на сервер
				if (getDataBase().UpdateGeneralDocsStatus(mGeneralId)){				
					onUpdateRow();
				}
			
			}else {
				Toast.makeText(getApplicationContext(),R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.operations, menu);		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_operation_date:
			ShowCalendar();
			return true;
		case R.id.action_operation_new:
			newMove();
			return true;			
		default:
			return false;
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any child activity that returns RESULT_OK triggers a
        // reload.
        if (resultCode == RESULT_OK) {
           onUpdateRow();          
        } 
    }
	
	private void newMove(){
		Intent intent=new Intent(ProductMovesActivity.this, ProductMoveActivity.class);
		startActivityForResult(intent,1);
	}

	private void ShowCalendar() {
		// Reads _date by fixed offsets: characters 0–3 are the year, 5–6 the month and 8–9 the
		// day. The month is lowered by one because DatePickerDialog months are 0-based, so "03"
		// becomes 2.
		int _y=Integer.valueOf(_date.substring(0,4));
		int _m=Integer.valueOf(_date.substring(5,7))-1;
		int _d=Integer.valueOf(_date.substring(8,10));
        new DatePickerDialog (this, new DatePickerDialog.OnDateSetListener () {
           public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
    			// Rebuilds a zero-padded yyyy-MM-dd string; month index 2 becomes "03" and day 7
    			// becomes "07".
    			_date=year+"-"+(monthOfYear+1<10?"0"+String.valueOf(monthOfYear+1):monthOfYear+1)+"-"+(dayOfMonth<10?"0"+String.valueOf(dayOfMonth):dayOfMonth); 	
    			updateQuery();
          }
        }, _y, _m, _d).show ();
	}
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorDataLoader(this, getDataBase(), mQuery);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor returns the old cursor without closing it; the loader owns the cursors it
		// delivers.
		mCursorAdapter.swapCursor(data);
		setSumm();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader releases its cursor.
		mCursorAdapter.swapCursor(null);
	}
	
	/**
	 * Reuses the current mQuery, so the list reloads for the same day.
	 */
	private void onUpdateRow() {
		getLoaderManager().restartLoader(0, null, this);
	}	
}
