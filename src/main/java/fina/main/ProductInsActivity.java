/*
 * Lists the product-in documents for one chosen day and shows the sum of their amounts. onCreate
 * sets _date to today and calls updateQuery, which builds mQuery and restarts loader 0.
 * onCreateLoader reads mQuery, so mQuery must be set before any restart. onLoadFinished puts the
 * new cursor into the list adapter and recomputes the total. Tapping a row offers open, send,
 * delete or close. Opening a row or choosing the menu's new item starts ProductInActivity for a
 * result, and an OK result, a delete or a successful upload restarts the loader so the list is
 * read again.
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

public class ProductInsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	private ListView lvOrders;
	private SimpleCursorAdapter mCursorAdapter;
	private TextView txtSumm;
	/**
	 * _date is the selected day as yyyy-MM-dd, and mQuery is the SQL the loader runs for that day.
	 */
	private String _date,mQuery;
	/**
	 * Formats the total shown in txtSumm.
	 */
	private DecimalFormat df;

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_ins);

		Calendar c = Calendar.getInstance();
		// This yyyy-MM-dd form must match the strftime('%Y-%m-%d') filter in updateQuery and the
		// fixed substring positions in ShowCalendar.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		_date = dateFormat.format(c.getTime());

	   	// The English locale gives a dot as the decimal separator, and the cast relies on the
	   	// number instance being a DecimalFormat.
	   	NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
        this.df = (DecimalFormat)nf;
        this.df.applyPattern(Utils.getDecimaNumberZeros(2));
        // With grouping off, large totals are printed without thousands separators.
        this.df.setGroupingUsed(false);

		// Each query column in from binds to the view at the same index in to; status goes to an
		// ImageView, which vBinder handles.
		String[] from = new String[]{"status","tdate","ttime","customer_name","amount"};
		int[] to = new int[]{R.id.imgInventoryListStatus,R.id.txtInventoryListDate,R.id.txtInventoryListTime,R.id.txtInventoryListStore,R.id.txtInventoryListGroup};		
		// The adapter starts with no cursor until the first load finishes.
		mCursorAdapter = new SimpleCursorAdapter(this, R.layout.list_inventories, null, from, to, 0);
		
		txtSumm = (TextView)findViewById(R.id.txt_OperFullSum);

		lvOrders = (ListView)findViewById(R.id.lvOrders);
		lvOrders.setAdapter(mCursorAdapter);
		lvOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,final long id) {				
			   AlertDialog.Builder builder = new AlertDialog.Builder(ProductInsActivity.this);
			   String[] items = getResources().getStringArray(R.array.orders_menu);
			   builder.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int which) {
	            	   final Cursor cursor = mCursorAdapter.getCursor();
	            	   // The shared cursor is moved to the tapped row so that the status read
	            	   // below belongs to that row.
	            	   cursor.moveToPosition(position);
	            	   switch (which) {
					    case 0:
							newIn((int)id);
					    	break;		    
					    case 1: // send
					    	// Only documents with status 0 are uploaded; a row with any other
					    	// status only gets a toast.
					    	if(cursor.getInt(cursor.getColumnIndex("status"))==0){
					    		new OnInSendTask().execute((int)id);					    		
					    	}else{
								Toast.makeText(getApplicationContext(), R.string.shesxidva_ukve_atvirtulia, Toast.LENGTH_SHORT).show();
					    	}
					    	break;
					    case 2:
					    	onDeleteIn(id);
					    	break;	
					    case 3:
					    	dialog.dismiss();
							break;									    
						}	            	   
	           }
	            });builder.create().show();	         				
			}
		});
		// The binder is attached before the first load, so the first rows already get the status
		// icon.
		mCursorAdapter.setViewBinder(vBinder);
		updateQuery();
    }
//--------------------------------------------------------------------------------------------------	
	SimpleCursorAdapter.ViewBinder vBinder = new  SimpleCursorAdapter.ViewBinder() {				
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Returns true only for the status image, which is bound by hand; false lets the
			// adapter bind the text columns as usual.
			if(view!=null){
		        switch(view.getId()){
		        case R.id.imgInventoryListStatus:		        	
	        		// A non-zero status shows the uploaded icon. Zero clears the image, which is
	        		// needed because list rows are reused and could still show the icon of an
	        		// earlier row.
	        		if(cursor.getInt(cursor.getColumnIndex("status"))!=0){
						((ImageView)view).setImageResource(R.drawable.ic_uploaded);
	        		}else{
	        			((ImageView)view).setImageDrawable(null);
	        		}
		        	return true;
		        }
			}
			return false;
		}
	};
//--------------------------------------------------------------------------------------------------
	private void setSumm(){
		// Adds the amount column of every row, for example 12.5 and 7.25 give 19.75. A missing or
		// empty cursor leaves the total at 0.
		double amount,fullSumm = 0;		
		Cursor cursor = mCursorAdapter.getCursor();
		if (cursor!=null && cursor.moveToFirst()){
			do {				
				amount = cursor.getDouble(cursor.getColumnIndex("amount"));
				fullSumm+=amount;
			} while (cursor.moveToNext());
		}
		this.txtSumm.setText(getResources().getString(R.string.jami_dot)+ df.format(fullSumm));	
	}
	private void updateQuery() {
		// The two strftime calls split tdate into separate date and time columns. The inner joins
		// leave out any document without a ProductIns row or a matching customer. Rows come newest
		// first.
		mQuery = "SELECT gd._id,strftime('%Y-%m-%d',gd.tdate) AS tdate,strftime('%H:%M:%S',gd.tdate) AS ttime, c.name AS customer_name,o.amount,gd.status "+
				"FROM GeneralDocs AS gd "+
				" INNER JOIN ProductIns AS o ON o.general_id=gd._id INNER JOIN Customers AS c ON c._id=o.customer_id "+
				"WHERE strftime('%Y-%m-%d',gd.tdate)='"+_date+"' ORDER BY gd.tdate DESC";
		
		// restartLoader, not initLoader, is used so that a changed mQuery reaches a new loader.
		getLoaderManager().restartLoader(0, null, this);
	}	
//--------------------------------------------------------------------------------------------------
	private void onDeleteIn(final long id){
		new AlertDialog.Builder(ProductInsActivity.this).setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri)).setCancelable(true).
		setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The list is reloaded only when DeleteDoc reports success.
				if(getDataBase().DeleteDoc(id)){
					onUpdateRow();
				}
			}			
		}).setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();				
			}
		}).create().show();		
	}
//--------------------------------------------------------------------------------------------------	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.operations, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        return true;    
	    case R.id.action_operation_date:
	        //Показать календарь
	        ShowCalendar();
	        return true;
	    case R.id.action_operation_new:
	        //Новый приход
	    	newIn(0);
	        return true;
	    default:
	        return false;
	    }
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any screen started for a result that returns RESULT_OK causes a reload, whatever its
		// request code.
		if(resultCode==RESULT_OK)onUpdateRow();
	}
//--------------------------------------------------------------------------------------------------	
    private void newIn(int id){
		// The menu passes 0, while the list passes the tapped row's _id.
		Intent intent = new Intent(this,ProductInActivity.class);
		intent.putExtra("id", id);
    	startActivityForResult(intent, 1);    	
    }	
//--------------------------------------------------------------------------------------------------	
    private void ShowCalendar(){
        // Reads year, month and day from the fixed positions of _date; the month is lowered by one
        // because DatePickerDialog counts months from zero.
        int year = Integer.valueOf(_date.substring(0, 4));
        int month = Integer.valueOf(_date.substring(5, 7))-1;
        int dayOfMonth = Integer.valueOf(_date.substring(8, 10));
        
    	DatePickerDialog dialog = new DatePickerDialog(ProductInsActivity.this, new DatePickerDialog.OnDateSetListener() {	
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Builds _date again with zero padding, so month index 2 and day 7 give "-03-07",
				// which keeps the substring positions above valid.
				_date=year+"-"+((monthOfYear+1)<10 ? "0"+(monthOfYear+1) : (monthOfYear+1)) +"-"+(dayOfMonth<10 ? "0" + dayOfMonth : dayOfMonth);
				updateQuery();			
			}
		},
		year, month, dayOfMonth);
		dialog.show();
    }	
//--------------------------------------------------------------------------------------------------	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	    // The loader takes the mQuery that is current when it is created.
	    return new CursorDataLoader(this, getDataBase(), mQuery);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {		
		mCursorAdapter.swapCursor(cursor);
		// setSumm reads the adapter's cursor, so it must run after the swap.
		setSumm();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor that the loader is releasing.
		mCursorAdapter.swapCursor(null);
	}	
//---------------------------------------------------------------------------------------------------------
	private void onUpdateRow(){
		getLoaderManager().restartLoader(0, null, this);		
	}	

	/**
	 * Uploads one document in the background and then marks it as sent locally.
	 */
	private class OnInSendTask extends AsyncTask<Integer, Void,Boolean> {
		private int mGeneralId;
        private ProgressDialog dialog = new ProgressDialog(ProductInsActivity.this);
		@Override
		protected Boolean doInBackground(Integer... ids) {
			// The id is kept so that onPostExecute can update the status of the same document.
			mGeneralId = ids[0];    		
			final Sync sync = new Sync(getApplicationContext(), getDataBase());
    		// Builds the document's JSON with getInJson and sends it; the boolean result tells
    		// onPostExecute whether the send succeeded.
    		return sync.SendIn(sync.getInJson(ids[0]));			
		}
		@Override
		protected void onPreExecute() {
	        dialog.show();
	        dialog.setMessage(getResources().getString(R.string.mimdinareobs_atvirtva));			
		}
		@Override
		protected void onPostExecute(Boolean result) {
	        dialog.dismiss();
			if(result){
				// The local status changes only after a successful send, and the list reloads only
				// if that update succeeds.
				if(getDataBase().UpdateGeneralDocsStatus(mGeneralId)) onUpdateRow();
			}else{
				Toast.makeText(getApplicationContext(), R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
			}
		}
	}


}
