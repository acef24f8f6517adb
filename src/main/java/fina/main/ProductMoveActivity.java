/*
 * Builds a stock move from one store to another and uploads it. Products reach the list held by
 * ProductProcessFragment in three ways: from the product picker, from a scanned barcode through
 * CalculatorActivity, or from stock rests fetched for the source store. Saving writes a
 * GeneralDocs row, a ProductsMove row and one OutsFlow row per item in a single transaction.
 * OnMoveSendTask then uploads the document, marks its status and finishes with RESULT_OK. The
 * selected item ids of both spinners are Stores _id values.
 */
package fina.main;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import fina.productout.OutProductsActivity;

import fragments.ProductProcessFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import models.ProductFlow;

import sync.Sync;

import utils.Utils;

public class ProductMoveActivity extends BaseActivity{
	private ProductProcessFragment mProcessFragment;		
	private Spinner spinnerStoreFrom,spinnerStoreTo;	
	private EditText editBarcode;
	/**
	 * Created on the first barcode error and released in onDestroy.
	 */
	private MediaPlayer mPlayer;
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_move);
        
        // The fragment's mAdapter holds the item maps that onSave writes.
        mProcessFragment = (ProductProcessFragment) getFragmentManager().findFragmentById(R.id.process);
        
        spinnerStoreFrom = (Spinner)findViewById(R.id.spinnerStoreFrom);
        spinnerStoreTo = (Spinner)findViewById(R.id.spinnerStoreTo);
        editBarcode = (EditText)findViewById(R.id.editTextBarcode);
        editBarcode.setOnKeyListener(onBarcodeEnter);
        
        // Each spinner gets its own cursor from the same query, so each keeps its own selection.
        SimpleCursorAdapter storeFromAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, getDataBase().getCursor("SELECT _id,name FROM Stores ORDER BY _id"), new String[]{"name"},new int[]{android.R.id.text1},Integer.MIN_VALUE);
        storeFromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
        spinnerStoreFrom.setAdapter(storeFromAdapter);
        
        SimpleCursorAdapter storeToAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, getDataBase().getCursor("SELECT _id,name FROM Stores ORDER BY _id"), new String[]{"name"},new int[]{android.R.id.text1},Integer.MIN_VALUE);
        storeToAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
        spinnerStoreTo.setAdapter(storeToAdapter);
        
        findViewById(R.id.btnGetRest).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The selected item id is the source store's _id, cast to int for the task.
				new OnGetRestTask().execute((int)spinnerStoreFrom.getSelectedItemId());				
			}
		});
        
        setFocus();
    }
//---------------------------------------------------------------------------------------------------------	
	public void btnAddProduct_Click(View v) {

		// Opens the picker for the source store with price type 3; its result comes back as
		// request 1.
		int storeId = (int)this.spinnerStoreFrom.getSelectedItemId();
		Intent intent = new Intent(this,OutProductsActivity.class);
  		intent.putExtra("type", "ORDER");
  		intent.putExtra("store_id",storeId);
  		intent.putExtra("price_type", 3);   		
    	startActivityForResult(intent, 1);
  	}
//---------------------------------------------------------------------------------------------------------
  	View.OnKeyListener onBarcodeEnter = new View.OnKeyListener() {			
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
	        // Only an ENTER key-down is handled and consumed; other keys return false and pass on.
	        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
	        	//Get barcode
	       	 	String barcode = editBarcode.getText().toString().trim();
	        	// Takes the first product with this barcode; a result of 0 or less counts as no
	        	// match.
	        	int product_id = getDataBase().getIntegerValue("SELECT product_id FROM ProductsBarcodes WHERE barcode=? LIMIT 1", new String[]{barcode});       
	        	if(product_id>0){
	        		// Asks for a quantity for the product, starting from "0"; the answer comes
	        		// back as request 3.
	        		Intent intent = new Intent(ProductMoveActivity.this,CalculatorActivity.class);
		        	intent.putExtra("value", "0");
		            intent.putExtra("row_id", (long)product_id);
		            intent.putExtra("multi_rest", false);        	
		            startActivityForResult(intent, 3); 
	        	}else{
	        		onPlayError();
					Toast.makeText(getApplicationContext(), R.string.axnishnuli_shtrixkodit_saqoneli_ver_moidzebna, Toast.LENGTH_SHORT).show();    	
	        	}
	        	// The field is cleared after each scan, whether or not a product was found, ready
	        	// for the next scan.
	        	editBarcode.setText("");
		        return true;
	        }else{
	        	return false;
	        }
		}
	};
//---------------------------------------------------------------------------------------------------------
	private void onPlayError(){
	    if(mPlayer == null) {
	    	mPlayer = MediaPlayer.create(ProductMoveActivity.this, R.raw.barcode_error_2);	    	
	    }
	    mPlayer.start();		
	}	

	@Override
	protected void onDestroy() {
		// The error player, if one was made, is released with the screen.
		if(mPlayer != null)
			mPlayer.release();
		super.onDestroy();
	}
//---------------------------------------------------------------------------------------------------------	
	private void setFocus(){
		// Puts focus back on the barcode field and hides the keyboard through Utils.
		editBarcode.requestFocus();
		Utils.HideBarcodeKeyboard(editBarcode, this);
	}
//---------------------------------------------------------------------------------------------------------	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){		
			if(requestCode==1){
				// Request 1: the picker's result map under "data" is added unchanged.
				Bundle bundle = data.getExtras();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>)bundle.get("data");	
				setProductProcess(map);						
			}else if (requestCode == 3) {
				// Request 3: builds a map with the same keys the rest task uses: id, store_id,
				// amount, store_name and, when the product row exists, price and name. store_id
				// here is the destination store.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", String.valueOf(data.getLongExtra("row_id", -1)));
				map.put("store_id", String.valueOf(spinnerStoreTo.getSelectedItemId()));
				map.put("amount", String.valueOf(data.getStringExtra("value")));
				
				map.put("store_name", getDataBase().getStringValue("SELECT name FROM Stores WHERE _id=" + spinnerStoreTo.getSelectedItemId(), null));
				
				//Set Price-Name
				Cursor cursor = getDataBase().getCursor("SELECT p.name,IFNULL(pp.val,0) FROM Products AS p "+ 
						" LEFT JOIN ProductPrices AS pp ON pp.product_id=p._id AND pp.price_id=3 "+ 
						" WHERE p._id="+ map.get("id")+ " ORDER BY p.name LIMIT 1");
				// A product with no price of type 3 is moved at the price 0.
				if (cursor.moveToFirst()) {
					map.put("price",cursor.getString(1));
					map.put("name",cursor.getString(0));
				}cursor.close();
				
				setProductProcess(map);
			}
		}
		// Runs after every result, cancelled ones included, so scanning can go on.
		setFocus();
	}
	private void setProductProcess(HashMap<String, Object> map) {
		// The item is added first and the sum title is refreshed afterwards, so the title includes
		// it.
		mProcessFragment.mAdapter.onAddProduct(map);
		mProcessFragment.onSetSumTitle();
	}
//---------------------------------------------------------------------------------------------------------		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.inventorynew, menu);		
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_inventorynew_save:
			// onSave returns the new document's id, or 0 when nothing was saved; the upload starts
			// only for a positive id.
			int generalId = onSave();
			if(generalId>0){
				new OnMoveSendTask().execute(generalId);				
			}
			return true;
		case android.R.id.home: //MenuHomeButton
			finish();
			return true;
		default:
			return false;
		}
	}
//---------------------------------------------------------------------------------------------------------
   private int onSave() { 
	   	  // An empty list, or the same store on both sides, stops the save with a toast and
	   	  // nothing written.
	   	  if(mProcessFragment.mAdapter.getCount()==0){
	   		  Toast.makeText(this, R.string.sasaqonlo_sia_carielia, Toast.LENGTH_SHORT).show();
	   		  return 0;
	   	  }
	   	  
	   	  final long storeIdFrom = spinnerStoreFrom.getSelectedItemId();
	   	  final long storeIdTo = spinnerStoreTo.getSelectedItemId();
	   	  if(storeIdFrom==storeIdTo){
	   		  Toast.makeText(this, getResources().getString(R.string.gadatana_akrdzalulia), Toast.LENGTH_SHORT).show();
	   		  return 0;
	   	  }	   	  
	   	  // Each failing insert calls endTransaction without setTransactionSuccessful, so all rows
	   	  // of the move are rolled back together.
	   	  getDataBase().mDataBase.beginTransaction();
	   	  ContentValues cv = new ContentValues();
	   	  cv.put("purpose", "საქონლის გადატანა");
	   	  cv.put("tdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	   	  cv.put("store_id",storeIdFrom);
	   	  // The staff id comes from the settings, with "0" when none is stored.
	   	  cv.put("staff_id", Utils.getSettings(this).getString("settings_key_staff", "0"));
	   	  if(!getDataBase().ExecuteInsertSql("GeneralDocs", cv)){
	   	  		getDataBase().mDataBase.endTransaction();
	   	  		return 0;
	   	  }
	   	  cv.clear();
	   	  // This GeneralDocs id links the ProductsMove row and every OutsFlow row to the document.
	   	  int generalId = getDataBase().getUniqueTableID("GeneralDocs");
	   	  cv.put("general_id", generalId);
	   	  // The stored amount is the total the fragment computes over the list.
	   	  cv.put("amount", mProcessFragment.getFullSum());
	   	  cv.put("store_to", storeIdTo);
	   	  if(!getDataBase().ExecuteInsertSql("ProductsMove", cv)){
	   	  		getDataBase().mDataBase.endTransaction();
	   	  		return 0;
	   	  }
	      // Writes one OutsFlow row per item with discount 0 and the destination store. Every map
	      // must have id, amount and price entries, or toString throws.
	      for(HashMap<String, Object> map : mProcessFragment.mAdapter.mArray){
	   	      cv.clear();
	   	      cv.put("general_id", generalId);
	   	      cv.put("product_id", map.get("id").toString());
	   	      cv.put("quantity", map.get("amount").toString());
	   	      cv.put("discount", 0);
	   	      cv.put("store_id",storeIdTo);
	   	      cv.put("price",  map.get("price").toString());
	    	  if(!getDataBase().ExecuteInsertSql("OutsFlow", cv)){
	   	  			getDataBase().mDataBase.endTransaction();
	   	  			return 0;
	   	   	  }
	      }
	      // Marks the transaction successful before ending it so that endTransaction commits.
	      getDataBase().mDataBase.setTransactionSuccessful();
	      getDataBase().mDataBase.endTransaction();
	      return generalId;
    }
   
//---------------------------------------------------------------------------------------------------------   
   	private class OnMoveSendTask extends AsyncTask<Integer, Void,Boolean> {
   		private int mGeneralId;
           private ProgressDialog dialog = new ProgressDialog(ProductMoveActivity.this);
   		@Override
   		protected Boolean doInBackground(Integer... ids) {   			
   			mGeneralId = ids[0];    		
   			final Sync sync = new Sync(getApplicationContext(), getDataBase());
       		return sync.SendMove(sync.getMoveJson(ids[0]));	       		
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
   				// The status is updated only after a successful send; on failure the move stays
   				// saved locally with its old status.
   				getDataBase().UpdateGeneralDocsStatus(mGeneralId);
   			}else{
   				Toast.makeText(getApplicationContext(), R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
   			}
   			
   			Intent intent = new Intent();
   			// RESULT_OK is returned even when the upload failed, since the document was already
   			// saved.
   			setResult(RESULT_OK, intent);
   			finish();
   		}
   	}

	/**
	 * Fetches remote stock rests for the source store and adds them to the list.
	 */
	private class OnGetRestTask extends AsyncTask<Integer, Void,ArrayList<ProductFlow>> {
        private ProgressDialog dialog = new ProgressDialog(ProductMoveActivity.this);
		@Override
		protected ArrayList<ProductFlow> doInBackground(Integer... param) {
			final Sync sync = new Sync(getApplicationContext(), getDataBase());
    		return sync.getMoveRest(param[0]);			
		}
		@Override
		protected void onPreExecute() {
	        dialog.show();
	        dialog.setMessage(getResources().getString(R.string.chamotvirtva));			
		}
		@Override
		protected void onPostExecute(ArrayList<ProductFlow> result) {
	        dialog.dismiss();
			// A null result is treated as a failed fetch.
			if(result!=null){
				String productName;
				String storeId = String.valueOf(spinnerStoreFrom.getSelectedItemId());
				String storeName = getDataBase().getStringValue("SELECT name FROM Stores WHERE _id="+storeId, null);
				for(ProductFlow pf : result){
					productName = getDataBase().getStringValue("SELECT name FROM Products WHERE _id="+pf.Id, null);
					// Products whose name lookup returns an empty string are skipped; each
					// remaining product is added with the source store and the remote price and
					// amount.
					if(!productName.isEmpty()){				
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("name",productName);
						map.put("id", pf.Id.toString());
						map.put("store_id", storeId);
						map.put("price", pf.Price.toString());
						map.put("store_name", storeName);
						map.put("amount", pf.Amount.toString());
						mProcessFragment.mAdapter.onAddProduct(map);						
					}					
				}
				// The sum title is refreshed once, after all items are added.
				mProcessFragment.onSetSumTitle();
				
			}else{				
   				Toast.makeText(getApplicationContext(), R.string.nashtebi_ver_chamoitvirta, Toast.LENGTH_LONG).show();
			}
					
		}
	}

	
}
