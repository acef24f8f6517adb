/*
 * Lets the user pick a product that has an InventoryRest row for the document passed in the
 * general_id extra, and returns it to the caller. The list shows code, name and rest from a query
 * run by CursorDataLoader. Typing in the search view rebuilds mQuery with a LIKE filter and
 * restarts loader 0. Tapping a row returns product_id and one barcode with RESULT_OK, then
 * finishes.
 */
package fina.main;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import data.CursorDataLoader;

import java.util.Objects;

public class ProductsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener{

	private ListView lvProducts;
	private SearchView mSearchView;
	private SimpleCursorAdapter mAdapter;	
	private long mGeneralId;
	private String mQuery;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_products);
	    lvProducts = (ListView) findViewById(R.id.lvProducts);
	    // requireNonNull throws if the activity is started without extras; a missing general_id
	    // key reads as 0.
	    mGeneralId=Objects.requireNonNull(getIntent().getExtras()).getLong("general_id");
	    
	    // массив имён столбцов, из которых берутся данные
	    String[] from = new String[] {"code","name", "rest" };
	    // массив ID View-компонентов, в которые будут вставлять данные
	    int[] to =new int[] {R.id.txtProductListCode, R.id.txtProductListName, R.id.txtProductListRest};
	    // создаем адаптер
	    mAdapter = new SimpleCursorAdapter(this,
	    		R.layout.list_products,
	    		null, 
	    		from,
	    		to,
	    		CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
	    // устанавливаем адаптер
	    lvProducts.setAdapter(mAdapter);
	    // id is the row's p._id. The barcode is the first row found in ProductsBarcodes for it,
	    // with no ordering given.
	    lvProducts.setOnItemClickListener((parent, view, position, id) -> {
		    Cursor cursor=mAdapter.getCursor();
		    cursor.moveToPosition(position);
		    
		    Intent intent=new Intent();
		    intent.putExtra("barcode",getDataBase().getStringValue("SELECT barcode FROM ProductsBarcodes WHERE product_id="+id+" LIMIT 1", null));
		    intent.putExtra("product_id",id);
		    setResult(RESULT_OK, intent);
	        // The cursor stays open: the loader owns it and closes it with the screen.
	        finish();
	    });
	    
	    
		// Lists only products that have an InventoryRest row for this document, with that row's rest,
		// sorted by name.
		mQuery = "SELECT p._id,p.name,p.code,ir.rest "
		       + "FROM Products AS p "
		       + " INNER JOIN InventoryRest AS ir ON ir.product_id=p._id "
		       + "AND ir.general_id="+mGeneralId+" "
		       + " ORDER BY p.name";
	    
        // initLoader builds the loader from the mQuery set above; later query changes need
        // restartLoader.
        getLoaderManager().initLoader(0, null, this);		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Используется res/menu/products.xml для добавления элементов на панель действий.
	    getMenuInflater().inflate(R.menu.products, menu);
	    final MenuItem searchItem = menu.findItem(R.id.action_products_search);
	    // The action view can be null, in which case no search listener is set.
	    mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	    if(mSearchView!=null){
	      mSearchView.setIconifiedByDefault(true);
	      mSearchView.setOnQueryTextListener(this);
	      mSearchView.setQueryHint(getResources().getString(R.string.dzebna));
	    }
	    return true; 
	}
	

	/**
	 * Single quotes are doubled, so O'K becomes O''K. Name and code are joined before matching, so
	 * "lk1" matches the name Milk with code 12.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
	       // экранируем кавычки, чтобы текст поиска не ломал SQL-запрос
	       String pattern = newText == null ? null : newText.replace("'", "''");
	       mQuery="SELECT p._id,p.name,p.code,ir.rest "
	    	  + "FROM Products AS p "
	    	  + " INNER JOIN InventoryRest AS ir ON ir.product_id=p._id "
			  + "AND ir.general_id="+mGeneralId+" "
		      + "WHERE p.name || p.code LIKE '%"+pattern+"%' "
			  + "ORDER BY p.name";
	    
	        getLoaderManager().restartLoader(0, null, this);	    
		// Returning false leaves the search view's default handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Nothing extra happens on submit, because the list is already filtered on each change.
		return false;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorDataLoader(this, getDataBase(), mQuery);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}	

}
