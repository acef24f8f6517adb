/*
 * Lists the product-out documents for one day, each with its date, time, customer, amount and an
 * upload icon, and shows the total of the amounts under the list. The day starts as today and can
 * be changed from a date picker. Each change rebuilds the SQL text in mQuery and restarts loader
 * 0, and onCreateLoader reads mQuery, so mQuery must be set before any restart. Tapping a row
 * opens a menu whose first entry sends the document through Sync, second deletes it and third
 * closes the menu. A successful send or delete, like a RESULT_OK return from OutActivity, restarts
 * the loader, so the list and the total refresh together in onLoadFinished.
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

public class OutsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private TextView				txtSumm;
    private ListView				lvOuts;
    private SimpleCursorAdapter 	mCursorAdapter;
    private String mQuery;
    /**
     * Holds the selected day as yyyy-MM-dd. ShowCalendar parses it back by fixed character
     * positions, so it must keep that exact 10-character layout.
     */
    private String                  _date;
    private DecimalFormat           df;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outs);

        Calendar c 		= Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        _date           	= dateFormat.format(c.getTime());


        // The English locale makes the decimal separator a dot whatever the device locale, and
        // grouping is turned off so large totals get no thousands separators. The pattern comes
        // from Utils with 2 as its argument.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
        this.df         = (DecimalFormat)nf;
        this.df.applyPattern(Utils.getDecimaNumberZeros(2));
        this.df.setGroupingUsed(false);


        // Each column name pairs by position with the view id at the same index in the to array.
        // The status column goes to the image view, which vBinder binds itself.
        String[] 	from 	= new String[] {
                "status",
                "tdate",
                "ttime",
                "customer_name",
                "amount"
        };
        int[] 		to 		= new int[] {
                R.id.imgInventoryListStatus,
                R.id.txtInventoryListDate,
                R.id.txtInventoryListTime,
                R.id.txtInventoryListStore,
                R.id.txtInventoryListGroup
        };


        // The adapter starts with no cursor; onLoadFinished swaps in each cursor the loader
        // delivers.
        mCursorAdapter 	= new SimpleCursorAdapter(this, R.layout.list_inventories, null, from, to, 0);

        txtSumm 		= (TextView) findViewById(R.id.txt_OperFullSum);
        lvOuts 			= (ListView) findViewById(R.id.lvOuts);

        lvOuts.setAdapter(mCursorAdapter);
        // The menu uses pos and id captured from the tapped row. The adapter takes id from the _id
        // column, which the query fills with the GeneralDocs id.
        lvOuts.setOnItemClickListener((parent,  view,  pos,  id) -> {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(OutsActivity.this);
            String[] 			strMenu  = getResources().getStringArray(R.array.outs_menu);

            mBuilder.setCancelable(true).setItems(strMenu, (dialog, which) -> {
                switch (which) {
                    case 0:
                        // The adapter's cursor is shared by every row, so it is moved to the
                        // tapped position before reading.
                        mCursorAdapter.getCursor().moveToPosition(pos);
                        // Index 5 is gd.status, the sixth field in the SELECT of updateQuery (_id,
                        // tdate, ttime, customer_name, amount, status), so reordering that SELECT
                        // breaks this read. Only status 0 is sent; any other value shows a toast
                        // instead.
                        int iStatus = mCursorAdapter.getCursor().getInt(5);

                        if (iStatus == 0) {
                            // Send Out
                            new OnOutSendTask().execute((int) id);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.realizacia_ukve_atvirtulia, Toast.LENGTH_SHORT).show();
                        }

                        break;

                    case 1:
                        onDeleteOut(id);
                        break;

                    case 2:
                        dialog.dismiss();
                        break;
                }
            }).create().show();
        });



        mCursorAdapter.setViewBinder(vBinder);
        // Builds the query for today and starts loader 0 for the first time.
        updateQuery();
    }



    /**
     * Returning true tells SimpleCursorAdapter that the status image is already bound, while false
     * for every other view keeps the default text binding. A nonzero status shows the uploaded
     * icon and 0 clears the image, which matters because list rows are reused.
     */
    SimpleCursorAdapter.ViewBinder vBinder = new SimpleCursorAdapter.ViewBinder() {


        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view != null && view.getId() == R.id.imgInventoryListStatus) {
                int iStatus = cursor.getInt(cursor.getColumnIndex("status"));

                if (iStatus != 0) {
                    ((ImageView) view).setImageResource(R.drawable.ic_uploaded);
                } else {
                    ((ImageView) view).setImageDrawable(null);
                }
                return true;
            }
            return false;
        }
    };


    /**
     * Walks the whole current cursor and adds up its amount column, so two rows of 12.5 and 7.25
     * show the prefix string followed by 19.75. A null or empty cursor leaves the total at 0.
     */
    private void setSumm()
    {
        Cursor cur 		= mCursorAdapter.getCursor();
        double dSumm 	= 0;

        if(cur != null) 
		{
			if (cur.moveToFirst())
	        {
	            do
	            {
	                dSumm += cur.getDouble(cur.getColumnIndex("amount"));
	            } 
	            while (cur.moveToNext());
	        }
		}


        txtSumm.setText(getResources().getString(R.string.jami_dot) + df.format(dSumm));
    }


    /**
     * Each out is joined to its GeneralDocs row, and a missing customer falls back to a fixed
     * name. Only documents whose tdate falls on _date are kept, newest first. restartLoader,
     * unlike initLoader, drops the old loader and calls onCreateLoader again, so the new query is
     * used.
     */
    private void updateQuery()
    {
        mQuery = "SELECT gd._id,strftime('%Y-%m-%d',gd.tdate) AS tdate," +
                 "strftime('%H:%M:%S',gd.tdate) AS ttime, " +
                 "IFNULL(c.name,'საცალო') AS customer_name," +
                 "o.amount,gd.status " +
                 "FROM GeneralDocs AS gd " +
                 " INNER JOIN Outs AS o ON o.general_id=gd._id " +
                 "LEFT JOIN Customers AS c ON c._id=o.customer_id " +
                 "WHERE strftime('%Y-%m-%d',gd.tdate)='" +  _date + "' " +
                 "ORDER BY gd.tdate DESC";

        getLoaderManager().restartLoader(0, null, this);
    }



    /**
     * Asks for confirmation first. The list is reloaded only when DeleteDoc returns true, so a
     * failed delete leaves the list as it was and shows no message.
     */
    private void onDeleteOut(long lId)
    {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);

        aBuilder.setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        if(getDataBase().DeleteDoc(lId))
                        {
                            onUpdateRow();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.cancel();
                    }
                })
                .create().show();
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.operations, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        	case R.id.action_operation_new:
                newOut();
                return true;


            case R.id.action_operation_date:
                ShowCalendar();
                return true;
        	
        	case android.R.id.home:
        		finish();
                return true;

            default:
            	return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result code is checked, not the request code, so any child returning RESULT_OK
        // triggers a reload.
        if (resultCode == RESULT_OK) {
            onUpdateRow();
        }
    }

    private void newOut() {
        Intent nOut = new Intent(this, OutActivity.class);
        // Request code 1 is not read back in onActivityResult.
        startActivityForResult(nOut, 1);
    }

    /**
     * Reopens the picker on the current _date: characters 0-3 give the year, 5-6 the month and 8-9
     * the day. The month is reduced by one because DatePickerDialog counts months from 0.
     */
    private void ShowCalendar()
    {
        int nYear 	= Integer.valueOf(_date.substring(0, 4));
        int nMonth 	= Integer.valueOf(_date.substring(5, 7)) - 1;
        int nDay 	= Integer.valueOf(_date.substring(8, 10));

        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The month is 0-based, so it gets +1. Month and day are padded, so month 2 and
                // day 7 give "-03-07".
                _date = "" + year + "-" + (month+1 < 10 ? "0" + (month+1) : month+1) 
						+ "-" + (day < 10 ? "0" + day : day);

                updateQuery();

            }
        }, nYear, nMonth, nDay);


        dialog.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // mQuery is read at load time, so the loader runs whatever query updateQuery set last.
        return new CursorDataLoader(this, getDataBase(), mQuery);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cur) {
        // swapCursor does not close the old cursor, unlike changeCursor; the loader owns the
        // cursors it delivers and closes them itself.
        mCursorAdapter.swapCursor(cur);
        // The total is computed after the swap because setSumm reads the adapter's cursor.
        setSumm();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // clear adapter
        mCursorAdapter.swapCursor(null);
    }

    /**
     * Reruns the current mQuery unchanged, so the chosen day is kept.
     */
    private void onUpdateRow() {
        getLoaderManager().restartLoader(0, null, this);
    }


    /**
     * Sends one out document in the background. The id passed to execute is kept in mGeneralId for
     * onPostExecute. On a true result that method marks the document's status in the database and
     * reloads the list so its upload icon appears. A false result only shows a toast.
     */
    private class OnOutSendTask extends AsyncTask<Integer, Void, Boolean> {

        private ProgressDialog dialog = new ProgressDialog(OutsActivity.this);
        private int mGeneralId;


        @Override
        protected Boolean doInBackground(Integer... ids) {
            mGeneralId = ids[0];

            Sync sync 	= new Sync(getApplicationContext(), getDataBase());
            // getProductOutJson turns the document into JSON and SendOut sends it; the boolean
            // that SendOut returns becomes the task's result.
            return sync.SendOut(sync.getProductOutJson(ids[0]));
        }

        @Override
        protected void onPreExecute()
        {
            dialog.show();
            dialog.setMessage(getResources().getString(R.string.mimdinareobs_atvirtva));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();

            if(result)
            {
                if(getDataBase().UpdateGeneralDocsStatus(mGeneralId))
                {
                    onUpdateRow();
                }
            }
            else
            {
                Toast.makeText(getApplicationContext(), R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
            }
        }
    }
}
