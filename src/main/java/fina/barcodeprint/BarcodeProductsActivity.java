/*
 * Shows the products under one group path as a searchable list and returns the tapped product's id
 * to the calling screen. The group path arrives as the "path" extra and limits every query to
 * products whose path starts with it, and each row shows name, code and one barcode of the
 * product. Loader 0 runs the SQL held in mQuery, so the search listener rewrites that field and
 * restarts the loader, and each finished cursor is swapped into the adapter.
 */
package fina.barcodeprint;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import data.CursorDataLoader;

import fina.main.BaseActivity;
import fina.main.R;

public class BarcodeProductsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener{

    private ListView lvProducts;
    /**
     * Starts with no cursor, so rows appear only once the loader delivers one. Flag 0 registers no
     * content observer, so fresh data comes only through loader restarts.
     */
    private SimpleCursorAdapter mCursorAdapter;
    private String mGroupPath;
    private SearchView mSearchView;
    /**
     * SQL read by onCreateLoader each time the loader is created or restarted, so it must be
     * assigned before initLoader or restartLoader is called.
     */
    private String mQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_products);

        String[] from = new String[] { "name", "code", "barcode" };
        int[] to = new int[] { R.id.txtProductListName, R.id.txtProductListCode, R.id.txtProductListBarcode };

        mCursorAdapter = new SimpleCursorAdapter(this, R.layout.list_barcodeproducts, null, from, to,0 );

        mGroupPath = getIntent().getExtras().getString("path");

        lvProducts = (ListView) findViewById(R.id.lvProducts);

        lvProducts.setAdapter(mCursorAdapter);

        lvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cur = mCursorAdapter.getCursor();
                cur.moveToPosition(position);

                Intent intent = new Intent();

                // The id argument is the row's _id column, which the query fills with the
                // product's _id, so that is what the caller receives.
                intent.putExtra("product_id", id);

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // The trailing % makes the group path a prefix match: a path value AB lists products at
        // AB, ABC and AB1. The subquery gives a null barcode for a product with no barcode row,
        // and LIMIT 1 keeps it to one value per product.
        mQuery = "SELECT p._id,p.name,p.code,(SELECT barcode FROM ProductsBarcodes WHERE product_id=p._id LIMIT 1) AS barcode" +
                " FROM Products AS p WHERE p.path LIKE '" + escapeLiteral(mGroupPath) + "%' ORDER BY p.name";

        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorDataLoader(this, getDataBase(), mQuery);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cur) {
        mCursorAdapter.swapCursor(cur);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mCursorAdapter.swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.products, menu);

        MenuItem searchItem = menu.findItem(R.id.action_products_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (mSearchView != null) {
            mSearchView.setIconifiedByDefault(true);
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setQueryHint(getResources().getString(R.string.dzebna));

            // Expands the search field as soon as the menu is built, so typing can start without a
            // tap on the icon.
            mSearchView.onActionViewExpanded();
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {

        // Escape quotes so the search text stays inside the SQL string literal
        String escapedQuery = escapeLiteral(newQuery);

        // Name and code are joined before matching, so the text may span both: name Milk with code
        // 12 gives Milk12, which the search k1 matches. An empty search gives LIKE '%%', which
        // keeps every product in the group.
        mQuery = "SELECT p._id,p.name,p.code,(SELECT barcode FROM ProductsBarcodes WHERE product_id=p._id LIMIT 1) AS barcode" +
                " FROM Products AS p WHERE p.path LIKE '" + escapeLiteral(mGroupPath) + "%' " +
                "AND p.name || p.code LIKE '%" + escapedQuery + "%' ORDER BY p.name";
        getLoaderManager().restartLoader(0, null, this);

        // Returning false leaves any default handling of the change to the SearchView.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Nothing extra on submit, since the list is already filtered as the text changes.
        return false;
    }

    private static String escapeLiteral(String value) {
        // Doubles each single quote so the value stays inside the SQL literal: O'Neil becomes
        // O''Neil. String.valueOf turns null into the text null instead of throwing.
        return String.valueOf(value).replace("'", "''");
    }

}
