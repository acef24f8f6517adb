/*
 * Lists the money receipts of one day, today by default, through a Loader that runs a SQL query
 * over GeneralDocs, MoneyIn and Cashes. The field _date drives the query: updateQuery rebuilds
 * mQuery and restarts loader 0, and onCreateLoader reads mQuery, so mQuery must be set before each
 * restart. Tapping a row offers upload (only when its status is 0), delete or dismiss. The list
 * reloads after an upload, after a delete, or when MoneyInActivity returns RESULT_OK.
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
import android.widget.Toast;

import data.CursorDataLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import sync.Sync;

public class MoneyInsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    private ListView lvMoneyIns;
    private String _date,mQuery;
    private SimpleCursorAdapter mCursorAdapter;

    /**
     * Shows the uploaded icon for a non-zero status and clears it otherwise, so recycled rows lose
     * stale icons. Returning false for other views leaves them to the adapter's default text
     * binding.
     */
    SimpleCursorAdapter.ViewBinder vBinder =new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view!=null&&view.getId()==R.id.imgInventoryListStatus){
                if (cursor.getInt(cursor.getColumnIndex("status"))!=0){
                    ((ImageView)view).setImageResource(R.drawable.ic_uploaded);
                }
                else {
                    ((ImageView)view).setImageDrawable(null);
                }
                return true;
            }
            else {
                return false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_ins);
        Calendar mCalendar=Calendar.getInstance();
        // Kept as a yyyy-MM-dd string, because ShowCalendar slices it at fixed positions and the
        // query compares it as text.
        _date=new SimpleDateFormat("yyyy-MM-dd").format(mCalendar.getTime());
        // Matched by position: status to the image, tdate, ttime, cash_name, and amount to the
        // group text view.
        String[] from={"status","tdate","ttime","cash_name","amount"};
        int[] to={R.id.imgInventoryListStatus,R.id.txtInventoryListDate,R.id.txtInventoryListTime,
                R.id.txtInventoryListStore, R.id.txtInventoryListGroup};
        // Starts with no cursor; onLoadFinished supplies one.
        mCursorAdapter=new SimpleCursorAdapter(this,R.layout.list_inventories,null,from,to,0);
        lvMoneyIns=(ListView)findViewById(R.id.lvMoneyIns);
        lvMoneyIns.setAdapter(mCursorAdapter);
        lvMoneyIns.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                AlertDialog.Builder builder=new AlertDialog.Builder(MoneyInsActivity.this);
                String[] items=getResources().getStringArray(R.array.outs_menu);
                builder.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which){
                            case 0:
                                // Moves the adapter's cursor to the tapped row. Column 5 is
                                // gd.status by the SELECT order (_id, tdate, ttime, cash_name,
                                // amount, status), so only rows not yet uploaded are sent.
                                mCursorAdapter.getCursor().moveToPosition(position);
                                if (mCursorAdapter.getCursor().getInt(5)==0){
                                    // The id is the row's _id column, gd._id, which is the
                                    // GeneralDocs id that Sync looks up.
                                    new OnMoneyInSendTask().execute((int)id);
                                }
                                else {
                                    Toast.makeText(getApplicationContext(),R.string.realizacia_ukve_atvirtulia,
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 1:
                                onDeleteMoneyIn(id);
                                break;
                            case 2:
                                dialogInterface.dismiss();
                                break;
                        }
                    }
                }).create().show();
            }
        });
        mCursorAdapter.setViewBinder(vBinder);
        updateQuery();
    }

    private void updateQuery(){
        // Filters on the date part of tdate and sorts newest first. The LEFT JOIN keeps receipts
        // whose store_id matches no cash, with a null cash_name.
        mQuery="SELECT gd._id,strftime('%Y-%m-%d',gd.tdate) AS tdate,strftime('%H:%M:%S',gd.tdate) AS ttime, " +
                "c.name AS cash_name,m.amount,gd.status FROM GeneralDocs AS gd "+
                " INNER JOIN MoneyIn AS m ON m.general_id=gd._id LEFT JOIN Cashes AS c ON c._id=gd.store_id "+
                " WHERE strftime('%Y-%m-%d',gd.tdate)='"+_date+"' ORDER BY gd.tdate DESC";
        // restartLoader, not initLoader, so a fresh loader is built from the new mQuery.
        getLoaderManager().restartLoader(0,null,MoneyInsActivity.this);
    }

    private void onDeleteMoneyIn(final long id){
        new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.caishalos_axnishnuli_chanaceri))
                .setCancelable(true).setPositiveButton(getResources().getString(R.string.diax)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The list reloads only when DeleteDoc reports success.
                        if (getDataBase().DeleteDoc(id)){
                            onUpdateRow();
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.ara),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                    }
                }).create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.operations,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_operation_date:
                ShowCalendar();
                break;
            case R.id.action_operation_new:
                newMoneyIn();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return false;
        }
        return true;
    }

    private void ShowCalendar(){
        // Splits at fixed offsets (0-4 year, 5-7 month, 8-10 day); the month is reduced by one
        // because DatePickerDialog months are zero-based, so "03" becomes 2.
        int _year=Integer.valueOf(_date.substring(0, 4));
        int _month=Integer.valueOf(_date.substring(5, 7))-1;
        int _day=Integer.valueOf(_date.substring(8, 10));
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // Zero-pads to rebuild yyyy-MM-dd; for example, month index 2 and day 7 give
                // "-03-07".
                _date=(year+"-"+((month+1)<10?"0"+(month+1):(month+1))+"-"+
                        (dayOfMonth<10?"0"+dayOfMonth:dayOfMonth));
                updateQuery();
            }
        }, _year, _month, _day).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked; any RESULT_OK reloads the list.
        if (resultCode==RESULT_OK){
            onUpdateRow();
        }
    }

    private void newMoneyIn() {
        Intent intent = new Intent(this, MoneyInActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loader_id, Bundle args) {
        // The query text is taken when the loader is created, so later changes need a restart.
        return new CursorDataLoader(this,getDataBase(),mQuery);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mCursorAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor when the loader resets, so the adapter holds no released cursor.
        mCursorAdapter.swapCursor(null);
    }


    private void onUpdateRow(){
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Unlike MoneyInActivity's task, this one stays on screen and refreshes the list after upload.
     */
    private class OnMoneyInSendTask extends AsyncTask<Integer,Void,Boolean> {
        private ProgressDialog dialog=new ProgressDialog(MoneyInsActivity.this);
        private int mGeneralId;

        @Override
        protected Boolean doInBackground(Integer... general_ids) {
            mGeneralId=general_ids[0];
            Sync sync =new Sync(getApplicationContext(),getDataBase());
            return sync.SendMoneyIn(sync.getMoneyInJson(general_ids[0]));
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
            dialog.setMessage(getResources().getString(R.string.mimdinareobs_atvirtva));
        }

        @Override
        protected void onPostExecute(Boolean success) {
            dialog.dismiss();
            if (success){
                // The reload shows the uploaded icon for the row whose status was updated.
                if (getDataBase().UpdateGeneralDocsStatus(mGeneralId)){
                    onUpdateRow();
                }
            }
            else {
                Toast.makeText(getApplicationContext(),R.string.atvirtva_ver_shesrulda
                        , Toast.LENGTH_LONG).show();
            }
        }
    }

}
