/*
 * Lists the orders recorded on one selected day, shows their total amount, and lets the user open,
 * upload or delete an order. onCreate sets up the list adapter and calls updateQuery, which builds
 * an SQL string for the current _date and restarts loader 0. onCreateLoader passes that string to
 * CursorDataLoader, and onLoadFinished swaps the cursor in and recomputes the total. Results from
 * OrderActivity, deletions and successful uploads all restart the same loader, so the list and the
 * total refresh together. The day is kept in _date as a yyyy-MM-dd string, which both the query
 * and the calendar picker read.
 */
package fina.productout;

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

import fina.main.BaseActivity;
import fina.main.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import sync.Sync;

import utils.Utils;

public class OrdersActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	private ListView lvOrders;
	private SimpleCursorAdapter mCursorAdapter;
	private TextView txtSumm;

    /**
     * Read by onCreateLoader, so it must be assigned before the loader is started or restarted.
     */
    private String mQuery;
	private DecimalFormat df;
    /**
     * ShowCalendar parses this string by fixed character positions, so it must keep exactly the
     * yyyy-MM-dd shape.
     */
    private String  _date;


    @Override
	protected void onCreate(Bundle savedInstanceState) {		
	    super.onCreate(savedInstanceState); 
	    setContentView(R.layout.activity_orders);

        Calendar today=Calendar.getInstance();
        // Uses the same shape as strftime('%Y-%m-%d') in the query, so the WHERE clause can
        // compare the two strings directly.
        SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd");
        _date= dateFormat.format(today.getTime());

        // The English locale makes the decimal separator a dot whatever the device locale is, and
        // turning off grouping keeps thousands separators out of the total.
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.ENGLISH);
        df = (DecimalFormat) formatter;
        df.applyPattern(Utils.getDecimaNumberZeros(2));
        df.setGroupingUsed(false);

        // These names must match the column aliases in mQuery. The status column is bound to an
        // image view, which vBinder handles instead of the adapter.
        String[] uiBindFrom = { "status","tdate", "ttime","customer_name", "amount" };
        int[] uiBindTo = {R.id.imgInventoryListStatus,R.id.txtInventoryListDate, R.id.txtInventoryListTime, R.id.txtInventoryListStore, R.id.txtInventoryListGroup };

        // Starts with no cursor; onLoadFinished supplies one.
        mCursorAdapter = new SimpleCursorAdapter(this, R.layout.list_inventories, null,
                uiBindFrom, uiBindTo, 0);

        txtSumm=(TextView) findViewById(R.id.txt_OperFullSum);
        lvOrders=(ListView) findViewById(R.id.lvOrders);
        lvOrders.setAdapter(mCursorAdapter);

        //ListView click event
        lvOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, final long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OrdersActivity.this);
                final String[] array = getResources().getStringArray(R.array.orders_menu);

                builder.setCancelable(true).setItems(array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Cursor cursor=mCursorAdapter.getCursor();
                        // Reads the row that was clicked, because the menu choice arrives later in
                        // its own callback.
                        cursor.moveToPosition(position);

                        // The item index follows the order of R.array.orders_menu: 0 opens the
                        // order, 1 uploads it, 2 deletes it and 3 closes the menu.
                        switch (item) {
                            case 0:{
                                // Status 0 marks an order that has not been uploaded. Any other
                                // status is refused with a toast, so uploaded orders cannot be
                                // edited or sent again.
                                if(cursor.getInt(cursor.getColumnIndex("status"))==0)
                                    newOrder((int)id);
                                else
                                    Toast.makeText(getApplicationContext(),R.string.shekveta_ukve_atvirtulia,Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case 1: {
                                if(cursor.getInt(cursor.getColumnIndex("status"))==0)
                                    new OnOrderSendTask().execute((int) id);
                                else
                                    Toast.makeText(getApplicationContext(),R.string.shekveta_ukve_atvirtulia,Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case 2: {
                                onDeleteOrder(id);
                                break;
                            }
                            case 3: {
                                dialog.dismiss();
                                break;
                            }
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        mCursorAdapter.setViewBinder(vBinder);
        updateQuery();
    }

    /**
     * Walks the whole cursor, so amounts of 10.5 and 4.25 show a total of 14.75. The adapter
     * positions the cursor again for each row it draws.
     */
    private void setSumm(){
        //calculate sum
        double sum=0.0;
        Cursor cursor=mCursorAdapter.getCursor();
        if (cursor!=null && cursor.moveToFirst()) {
            do {
                sum+=cursor.getDouble(cursor.getColumnIndex("amount"));
            }while(cursor.moveToNext());
        }
        txtSumm.setText(getResources().getString(R.string.jami_dot)+df.format(sum));
    }

    private void updateQuery(){
        // The inner join drops documents that have no order row. The left join keeps orders that
        // have no customer, and IFNULL gives them a fixed label. Newest orders come first.
        mQuery= "SELECT gd._id,strftime('%Y-%m-%d',gd.tdate) AS tdate,strftime('%H:%M:%S',gd.tdate) AS ttime, " +
                "IFNULL(c.name,'საცალო') AS customer_name,o.amount,gd.status " +
                "FROM GeneralDocs AS gd  INNER JOIN Orders AS o ON o.general_id=gd._id " +
                "LEFT JOIN Customers AS c ON c._id=o.customer_id " +
                "WHERE strftime('%Y-%m-%d',gd.tdate)='"+_date+"' ORDER BY gd.tdate DESC";

        // restartLoader is used rather than initLoader, because initLoader would keep the old
        // loader and its old query.
        getLoaderManager().restartLoader(0, null, this);
    }

    SimpleCursorAdapter.ViewBinder vBinder = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int i) {
            // Only the status image is bound here. Returning false lets the adapter bind the text
            // columns itself.
            if(view!=null && view.getId()==R.id.imgInventoryListStatus) {
                int status= cursor.getInt(cursor.getColumnIndex("status"));
                if(status!=0)
                    ((ImageView)view).setImageResource(R.drawable.ic_uploaded);
                else
                    ((ImageView)view).setImageDrawable(null);
                return true;
            }

            return false;
        }
    };

    private void onDeleteOrder(final long id){
        new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The list refreshes only when DeleteDoc reports success.
                        if(getDataBase().DeleteDoc(id)) {
                            onUpdateRow();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.operations, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.action_operation_date: {
                ShowCalendar();
                return true;
            }
            case R.id.action_operation_new: {
                // An id of 0 asks OrderActivity for a new order, whereas a row click passes the
                // row's _id.
                newOrder(0);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any RESULT_OK reloads the list.
        if(resultCode==RESULT_OK)
            onUpdateRow();
    }

    private void newOrder(int id){
        Intent intent = new Intent(OrdersActivity.this, OrderActivity.class);
        intent.putExtra("id",id);
        startActivityForResult(intent, 1);
    }

    private void ShowCalendar(){
        // Characters 0–4 hold the year, 5–7 the month and 8–10 the day. One is subtracted from the
        // month because DatePickerDialog counts months from zero.
        int mYear = Integer.valueOf(_date.substring(0, 4));
        int mMonth = Integer.valueOf(_date.substring(5, 7)) -1;
        int mDay =  Integer.valueOf(_date.substring(8, 10));

        DatePickerDialog dpd = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int month, int day) {
                        // Pads the month and day to two digits. A month index of 2 and a day of 7
                        // become "-03-07", which keeps the string in the form the query and the
                        // parser expect.
                        _date=year + "-"+((month+1)<10?("0"+(month+1)):(month+1)) +"-"
                                +(day<10?("0"+day):day);
                        updateQuery();
                    }
                }, mYear, mMonth, mDay);
        dpd.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorDataLoader(this,getDataBase(),mQuery);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The loader owns the cursor, so the old cursor that swapCursor returns is not closed
        // here.
        mCursorAdapter.swapCursor(cursor);
        setSumm();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the adapter's reference before the loader releases the cursor.
        mCursorAdapter.swapCursor(null);
    }
    private void onUpdateRow() {
        this.getLoaderManager().restartLoader(0, null, this);
    }

    private class OnOrderSendTask extends AsyncTask<Integer, Void, Boolean> {
        private int mGeneralId;
        /**
         * Created when the task is constructed, which happens on the UI thread inside the menu
         * click handler.
         */
        private ProgressDialog dialog = new ProgressDialog(OrdersActivity.this);
        @Override
        protected Boolean doInBackground(Integer... ids) {
            // Kept so that onPostExecute can update the status of the same document.
            mGeneralId=ids[0];
            Sync sync = new Sync(getApplicationContext(), getDataBase());

            // Builds the order's JSON and sends it off the UI thread. The Boolean result decides
            // what onPostExecute does.
            return sync.SendOrder(sync.getOrderJson(ids[0]));
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
            dialog.setMessage((getResources().getString(R.string.mimdinareobs_atvirtva)));
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            dialog.dismiss();

            // The local status changes only after the send succeeds. The row then shows the
            // uploaded icon and is locked against editing and resending.
            if(success) {
                if(getDataBase().UpdateGeneralDocsStatus(mGeneralId))
                    onUpdateRow();
            }
            else{
                Toast.makeText(getApplicationContext(), R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
            }
        }
    }

}
