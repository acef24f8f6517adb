/*
 * Shows customers from the local database whose path starts with a fixed prefix and returns the
 * tapped customer's id and name to the caller as the activity result. The prefix is "0#2#5", or
 * "0#1#3" when the starting intent carries an "in" extra. The SQL text is kept in mQuery, which
 * onCreateLoader reads, so every change to it is followed by a loader restart. Typing in the
 * search view adds a name-or-code filter. A dialog collects a new customer's fields and sends them
 * through Sync on a background task. The list reloads only when the server answers "1".
 */
package fina.productout;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import data.CursorDataLoader;

import fina.main.BaseActivity;
import fina.main.R;

import java.util.ArrayList;

import sync.Sync;

import utils.Utils;

public class CustomersActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        SearchView.OnQueryTextListener {
	/**
	 * Binds the code, name and address columns to the row views. It starts with no cursor, and the
	 * loader callbacks swap cursors in and out.
	 */
	private SimpleCursorAdapter mAdapter;
	private ListView lvCustomers;
	private SearchView mSearchView;
	/**
	 * The SQL that onCreateLoader reads on each init or restart, so it must be assigned before the
	 * loader is started.
	 */
	private String mQuery;
	/**
	 * A prefix matched against Customers.path with LIKE. Only the presence of the "in" key
	 * matters, not its value.
	 */
	private String path;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customers);
		lvCustomers = (ListView) findViewById(R.id.lvCustomers);
		
		path="0#2#5" ;
		if(getIntent().getExtras()!=null){
			if(getIntent().getExtras().containsKey("in")){
				path="0#1#3";
			}
		}
		
		
		mAdapter = new SimpleCursorAdapter(this,
				R.layout.list_customers, null,
				new String[] { "code", "name", "address"},
				new int[] { R.id.txtCustomerCode, R.id.txtCustomerName, R.id.txtCustomerAddress }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		lvCustomers.setAdapter(mAdapter);
		lvCustomers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position matches the cursor row. Column 1 is name because the query
                // selects _id, name, code and address in that order.
                Cursor cursor = mAdapter.getCursor();
                cursor.moveToPosition(position);
                Intent intent = new Intent();
				// The id argument is the row's _id column, which SimpleCursorAdapter uses as the
				// item id. OrderActivity reads it back with getLongExtra.
				intent.putExtra("id", id);
                intent.putExtra("name", cursor.getString(1));
				// mSearchView is null until the options menu has been created, so the keyboard is
				// hidden only when a search view exists.
				if(mSearchView!=null) Utils.ShowHideKeyboard(false, mSearchView, getApplicationContext());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
	
    	
		// With the default path this matches paths such as "0#2#5" or "0#2#5#7", sorted by name,
		// and applies no search filter.
		mQuery="SELECT _id,name,code,address FROM Customers WHERE path LIKE '"+this.path+"%'"+" ORDER BY name";
		getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Finishing without setResult leaves the result as RESULT_CANCELED, so the caller keeps
        // its current customer.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_customer_new) {
            onNewContragent();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.customer_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // getActionView can return null, and then search is not wired up.
        mSearchView= (SearchView) MenuItemCompat.getActionView(searchItem);
        if (mSearchView != null) {
            mSearchView.setIconifiedByDefault(true);
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setQueryHint(getResources().getString(R.string.dzebna));
        }
        return true;
    }

    private void onNewContragent(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.customer_add_layout,
                (ViewGroup) findViewById(R.id.sync_modal_dialog), true);

        final Spinner spinnerVat=(Spinner) layout.findViewById(R.id.spinnerCustomerVat);
        final EditText editTxtCode=(EditText) layout.findViewById(R.id.editTxt_CustomerCode);
        final EditText editTxtName=(EditText) layout.findViewById(R.id.editTxt_CustomerName);
        final EditText editTxtAddress=(EditText) layout.findViewById(R.id.editTxt_CustomerAddress);

        String [] arraySpinner = getResources().getStringArray(R.array.customervats_array);
        ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item, arraySpinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerVat.setAdapter(adapter);
        // Preselects entry 1. Its position, not its text, is what gets sent.
        spinnerVat.setSelection(1);

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_add_customer)
                .setTitle(R.string.damateba)
                .setView(layout)
                .setNegativeButton(R.string.daxurva,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.damateba, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty name sends nothing. The dialog still closes, because
                        // AlertDialog dismisses itself after a button handler runs.
                        if(editTxtName.getText().toString().isEmpty())return;
                        // The parameters are passed in the order code, name, address and VAT
                        // position, with the position as a decimal string such as "1".
                        ArrayList<String> params=new ArrayList();
                        params.add(editTxtCode.getText().toString());
                        params.add(editTxtName.getText().toString());
                        params.add(editTxtAddress.getText().toString());
                        params.add(String.valueOf(spinnerVat.getSelectedItemPosition()));
                        SendNewCustomer mSendNewCustomer=new SendNewCustomer();
                        mSendNewCustomer.execute(params);
                        dialog.dismiss();
                    }
                })
                .create().show();
    }
    /**
     * Restarts the loader with the current mQuery, so an active search filter stays applied after
     * a new customer is added.
     */
    private void onUpdateRow(){
        getLoaderManager().restartLoader(0, null, this);
    }
	
	/**
	 * The search text is matched against name and code joined together. For "ab", a name of "Tab"
	 * matches, and so does a name "Xa" with a code "b1", because of the join. A NULL name or code
	 * makes the joined value NULL, so that row never matches. Returning false leaves the search
	 * view's default handling in place.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		// quotes are doubled so the search text stays inside the SQL literal
		mQuery="SELECT _id,name,code,address FROM Customers WHERE path LIKE '"+this.path+"%' AND name || code LIKE '%"+query.replace("'", "''")+"%'"+" ORDER BY name";
		getLoaderManager().restartLoader(0, null, this);
		return false;
	}
	@Override
	public boolean onQueryTextSubmit(String query) {return false;}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorDataLoader(this, getDataBase(), mQuery);
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the old cursor. The loader owns the cursors it delivers and
		// closes them itself.
		mAdapter.swapCursor(cursor);
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes its cursor.
		mAdapter.swapCursor(null);
	}

    /**
     * Runs SyncNewCustomer off the UI thread. A null result means an exception was thrown, and any
     * other string is the server's reply.
     */
    private class SendNewCustomer extends AsyncTask<ArrayList<String>, Void, String> {
        /**
         * Built when the task object is constructed, which happens on the UI thread inside the
         * dialog's click handler.
         */
        ProgressDialog Dialog=new ProgressDialog(CustomersActivity.this);
        @Override
        protected String doInBackground(ArrayList<String>... array) {
            try {
                Sync sync=new Sync(getApplicationContext(),getDataBase());
                // Only the first list is used. Any exception is logged and turned into null.
                return sync.SyncNewCustomer(array[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        @Override
        protected void onPreExecute() {
            Dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            Dialog.show();
        }
        @Override
        protected void onPostExecute(String result) {
            Dialog.dismiss();
            if (result != null) {
                // The reply is trimmed before comparing, so " 1\n" counts as success. Any other
                // text is shown to the user as it is.
                if(result.trim().contentEquals("1")){
                    onUpdateRow();
                }else{
                    Toast.makeText(CustomersActivity.this, result, Toast.LENGTH_LONG).show();
                }
            }else Toast.makeText(CustomersActivity.this,getString(R.string.chanaceri_ver_daemata), Toast.LENGTH_LONG).show();
        }
    }
}
