/*
 * Lists products with their price for one price type, filterable by search text, and returns one
 * chosen product to the caller as a row map. Tapping a row opens the calculator. Its result is
 * merged with the product's name and price, plus optional sub-code values, and handed back under
 * "data" before finishing. The "type" extra, ORDER or IN, changes what the calculator is asked for
 * and where store, amount and price come from. A loader runs mQuery, which the search box rewrites
 * and restarts.
 */
package fina.productout;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import data.CursorDataLoader;

import fina.main.BaseActivity;
import fina.main.CalculatorActivity;
import fina.main.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import utils.Utils;

public class OutProductsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {

    private static final int CALCULATOR_REQUEST_CODE = 1;

    private ListView lvProducts;
    private SimpleCursorAdapter mAdapter;
    private SearchView mSearchView;
    private String mQuery;
    private boolean isMultiRest = false;
    /**
     * Replaced in onCreate by the "price_type" extra; Bundle.getInt gives 0 when that key is
     * absent.
     */
    private int mPriceType = 3;
    private boolean isOrder = false;
    private boolean isIn = false;
    private long storeId = 0;
    private boolean isSubCodes = false;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_products);
        isMultiRest = Utils.getSettings(this).getBoolean("multiple_stores",false);
        isSubCodes = Utils.getSettings(this).getBoolean("settings_key_sub_codes",false);
        lvProducts = (ListView) findViewById(R.id.lvProducts);
        // The caller must pass extras; OutActivity always sends "price_type".
        mPriceType = getIntent().getExtras().getInt("price_type");
        // The store id is taken only when the caller sent one and stays 0 otherwise.
        storeId = getIntent().getExtras().containsKey("store_id")
                ? getIntent().getExtras().getInt("store_id")
                : 0;
        // At most one of these holds, since "type" is compared with two different values.
        isOrder = getIntent().getExtras().containsKey("type") && getIntent().getExtras().get("type").equals("ORDER");
        isIn = getIntent().getExtras().containsKey("type") && getIntent().getExtras().get("type").equals("IN");

        TextView textView = (TextView) findViewById(R.id.prod_list_header);
        textView.setText(R.string.fasi);

        // Create a simple cursor adapter for the products and apply them to the listview
        mAdapter = new SimpleCursorAdapter(this,  R.layout.list_products,  null, new String[]{"code","name","val"}, new int[]{R.id.txtProductListCode,R.id.txtProductListName,R.id.txtProductListRest},CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        lvProducts.setAdapter(mAdapter);
        lvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Show Selected Product For Set Value
                Intent intent = new Intent(OutProductsActivity.this, CalculatorActivity.class);
                intent.putExtra("value","0");
                intent.putExtra("store_id", storeId);
                intent.putExtra("row_id",id);
                intent.putExtra("multi_rest", isMultiRest);
                // In IN mode the calculator is also asked for a price and a quantity, both
                // starting blank.
                if(isOrder)  intent.putExtra("order",isOrder);
                if(isIn) {
                    intent.putExtra("in",isIn);
                    intent.putExtra("price_value", "");
                    intent.putExtra("quantity_value", "");
                }
                startActivityForResult(intent, CALCULATOR_REQUEST_CODE);
            }
        });
        // The adapter needs _id for item ids.
        mQuery = "SELECT p._id,p.name,p.code,pp.val FROM Products AS p  INNER JOIN ProductPrices AS pp ON pp.product_id=p._id AND pp.price_id=" + mPriceType + " ORDER BY p.name";
        // Loader 0 runs mQuery as it stands when the loader is created.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other results leave the list open so the user can pick again.
        if (resultCode == RESULT_OK && requestCode == CALCULATOR_REQUEST_CODE) {

            HashMap<String,Object> data = new HashMap<>();
            data.put("id", String.valueOf(intent.getLongExtra("row_id",-1)));

            // Outside IN mode the calculator supplies the store and the amount. In IN mode the
            // store comes from the "settings_key_in_store" setting and the amount from
            // "quantity_value".
            if(!isIn) {
                data.put("store_id", String.valueOf(intent.getLongExtra("store_id", -1)));
                data.put("amount", String.valueOf(intent.getStringExtra("value")));
                data.put("store_name", getDataBase().getStringValue("SELECT name FROM Stores WHERE _id=" + String.valueOf(intent.getLongExtra("store_id", -1)), null));
            }else {
                String inStoreId = Utils.getSettings(this).getString("settings_key_in_store", "0");
                data.put("store_id", inStoreId);
                data.put("store_name", getDataBase().getStringValue("SELECT name FROM Stores WHERE _id=" + inStoreId, null));
                data.put("amount", String.valueOf(intent.getStringExtra("quantity_value")));
            }

            // Read by the returned id, not the list's row: the list may be rebuilt, its cursor not
            // yet loaded, while the calculator is open. Name is at index 1, val at index 3.
            Cursor cursor = getDataBase().mDataBase.rawQuery("SELECT p._id,p.name,p.code,pp.val FROM Products AS p  INNER JOIN ProductPrices AS pp ON pp.product_id=p._id AND pp.price_id=? WHERE p._id=?",
                    new String[]{String.valueOf(mPriceType), data.get("id").toString()});
            cursor.moveToFirst();
            if(!isIn) {
                // The price for the current price type is used, except in IN mode, where the price
                // typed in the calculator is used.
                data.put("price", cursor.getString(3));
            }else {
                data.put("price", String.valueOf(intent.getStringExtra("price_value")));
            }
            data.put("name", cursor.getString(1));
            cursor.close();
            data.put("note", "");
            // Stays null unless sub codes are on and the lookup below finds rows.
            data.put("sub_codes", null);

            if(isSubCodes){
                // Sub-code values are filled only when a SubCodes row with exactly this name
                // exists, i.e. the query returns a non-zero id.
                int id = getDataBase().getIntegerValue("SELECT _id FROM SubCodes WHERE name=?", new String[]{"სერია"});
                if(id != 0){
                    Cursor subCodesCursor = getDataBase().getCursor("SELECT _id, name FROM SubCodes");
                    if(subCodesCursor.getCount() > 0){
                        HashMap<Integer, String> subCodesMap = new HashMap<>();
                        while (subCodesCursor.moveToNext()){
                            // Every SubCodes row gets an entry keyed by its id: the row with the
                            // matching name gets today's date as dd-MM-yyyy, and all others an
                            // empty string.
                            if(subCodesCursor.getString(1).contentEquals("სერია")){
                                Date currentTime = Calendar.getInstance().getTime();
                                DateFormat dtf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                String formatedDate = dtf.format(currentTime);
                                subCodesMap.put(subCodesCursor.getInt(0), formatedDate);
                            }else {
                                subCodesMap.put(subCodesCursor.getInt(0), "");
                            }
                        }
                        data.put("sub_codes", subCodesMap);
                        subCodesCursor.close();
                    }
                }
            }

            Intent output = new Intent();
            // The map travels as one serializable extra; OutActivity reads it back from the "data"
            // key.
            output.putExtra("data",data);
            setResult(RESULT_OK, output);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.products, menu);

        MenuItem searchItem = menu.findItem(R.id.action_products_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        if (mSearchView != null) {
            // The search box starts collapsed to an icon, and typing in it drives
            // onQueryTextChange.
            mSearchView.setIconifiedByDefault(true);

            mSearchView.setOnQueryTextListener(this);
            mSearchView.setQueryHint(getResources().getString(R.string.dzebna));
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the default handling; the list already filters on each
        // change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Quotes are doubled so the search text stays inside the SQL literal
        mQuery = "SELECT p._id,p.name,p.code,pp.val FROM Products AS p  INNER JOIN ProductPrices AS pp ON pp.product_id=p._id AND pp.price_id=" + mPriceType + " WHERE p.name || p.code LIKE '%" + newText.replace("'", "''") + "%' ORDER BY p.name";

        //Re-query the loader based on new search text
        getLoaderManager().restartLoader(0, null, this);
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Create a new cursor loader with the query
        return new CursorDataLoader(this, getDataBase(), mQuery);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swapping the new cursor into the CursorAdapter.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Resetting the cursor loader.
        mAdapter.swapCursor(null);
    }
}
