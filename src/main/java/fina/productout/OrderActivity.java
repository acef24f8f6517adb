/*
 * Creates a new product order or edits an existing one, then saves it and can upload it. When the
 * intent carries an "id" above 0, onFill loads the header and lines for that document into the
 * screen. Product lines come from three places: the product picker (request 1), a barcode scan
 * confirmed in the calculator (request 3) and the saved rows. The customer comes from
 * CustomersActivity (request 2). The state lives in view tags: the customer id on txtCustomer and
 * the pay type, pay days, discount and price type on the OutUtilsFragment views. The lines live in
 * the process fragment's adapter array. onSave writes GeneralDocs, Orders and OutsFlow in one
 * transaction. OnOrderSendTask then uploads the order and updates its status.
 */
package fina.productout;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fina.main.BaseActivity;
import fina.main.CalculatorActivity;
import fina.main.R;

import fragments.OutUtilsFragment;
import fragments.ProductProcessFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import sync.Sync;

import utils.Utils;

public class OrderActivity extends BaseActivity {
	private OutUtilsFragment mOutUtilsFragment;
	private ProductProcessFragment mProcessFragment;
	private TextView txtCustomer;
	private EditText editBarcode;
	private MediaPlayer mPlayer;
	/**
	 * Both settings are read once in onCreate. Changes made later to the settings are not seen by
	 * an open screen.
	 */
	private boolean isMultiRest = false;
	private boolean isAutoMoneyIn = false;
	
	/**
	 * These are the defaults for a new order. onFill overwrites them from the saved order, and
	 * mGeneralId 0 means a new document.
	 */
	int mPayType=0,mPayDays=30,mDiscountPercent=0,mPriceType=3,mGeneralId=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        txtCustomer=(TextView) findViewById(R.id.customerName);
        editBarcode = (EditText)findViewById(R.id.editTextBarcode);
        editBarcode.setOnKeyListener(onBarcodeEnter);
        isMultiRest = Utils.getSettings(this).getBoolean("multiple_stores", false);
        isAutoMoneyIn = Utils.getSettings(this).getBoolean("auto_money_in", false);

        // The fragments must be looked up before onFill, because loading lines calls into
        // mProcessFragment.
        mProcessFragment = (ProductProcessFragment)(getFragmentManager().findFragmentById(R.id.process));
        mOutUtilsFragment=(OutUtilsFragment)(getFragmentManager().findFragmentById(R.id.oututils));
        
        // Must run before the fragment fields are filled below, since it replaces the defaults
        // with the saved values.
        onFill();
        
        // The price type is kept under the tag key R.id.first, not the plain tag the other views
        // use. btnAddProduct_Click, the barcode lookup and onSave all read it with that same key.
        mOutUtilsFragment.mTextPriceType .setTag(R.id.first, mPriceType);
        mOutUtilsFragment.mTextPriceType.setText(String.valueOf(
        		getDataBase().getStringValue("SELECT name FROM Prices WHERE _id="+mPriceType, null) ));
        // mPayType is used as an index into the paytypes array, so a stored value outside the
        // array would throw.
        mOutUtilsFragment.mTextPayType.setText(getResources().getStringArray(R.array.paytypes)[mPayType]);
        mOutUtilsFragment.mTextPayType.setTag(mPayType);
        // With the default this shows "30" followed by the day-unit string, while the tag keeps
        // the number 30.
        mOutUtilsFragment.mTextPayDate.setText(mPayDays+" "+getResources().getString(R.string.dge));
        mOutUtilsFragment.mTextPayDate.setTag(mPayDays);
        
        mOutUtilsFragment.mTextDiscount.setText(mDiscountPercent+" %");
        mOutUtilsFragment.mTextDiscount.setTag(mDiscountPercent);
        // The watcher is attached after the initial "0 %" text is set, so filling the field does
        // not trigger a discount recalculation.
        mOutUtilsFragment.mTextDiscount.addTextChangedListener(DiscountChange);

        setFocus();
    }
	private void onFill(){
		Intent intent=this.getIntent();
		// Defaults to 0 when the extra is missing, which keeps the screen in new-order mode.
		mGeneralId=intent.getIntExtra("id", 0);
		if(mGeneralId >0){
			// An order saved with no customer chosen keeps customer 0, named as in the orders list.
			Cursor cursor=getDataBase().getCursor("SELECT o.customer_id, IFNULL(c.name,'საცალო'), o.pay_type, o.pay_days, o.discount_percent, o.price_type_id"
					+ " FROM GeneralDocs AS gd "
					+ " INNER JOIN Orders AS o ON o.general_id=gd._id"
					+ " LEFT JOIN Customers AS c ON c._id=o.customer_id"
					+ " WHERE gd._id="+mGeneralId+" LIMIT 1");
			// If no row matches, the defaults stay. mGeneralId is still above 0, though, so a save
			// goes down the update path.
			if(cursor.moveToFirst()){
				int customer_id=cursor.getInt(0);
				String customer_name=cursor.getString(1);
				// The int customer id widens to long, so the tag holds a Long here.
				onSetCustomer(customer_id, customer_name);
				mPayType=cursor.getInt(2);
				mPayDays=cursor.getInt(3);
				mDiscountPercent=cursor.getInt(4);
				mPriceType=cursor.getInt(5);
				Cursor mProductFlowCursor=getDataBase().getCursor("SELECT fl.product_id,fl.store_id,fl.quantity,fl.price, p.name, fl.discount FROM OutsFlow AS fl "
		        		+ " INNER JOIN Products AS p ON p._id=fl.product_id "
		        		+ " WHERE general_id="+mGeneralId
		        		);
				if (mProductFlowCursor.moveToFirst()) {
		    		do {
		    			// Every line map holds strings under id, store_id, amount, price, name, note
		    			// and store_name. onSave reads id, amount, store_id and price back with
		    			// toString.
		    			HashMap<String, Object> map = new HashMap<String, Object>();
		    			map.put("id", String.valueOf(mProductFlowCursor.getInt(0)));
		    			map.put("store_id", String.valueOf(mProductFlowCursor.getInt(1)));
		    			map.put("amount", String.valueOf(mProductFlowCursor.getDouble(2)));
		    			map.put("price", String.valueOf(mProductFlowCursor.getDouble(3)));
		    			map.put("name", String.valueOf(mProductFlowCursor.getString(4)));
		    			map.put("note", "");
		    			// The store name costs one extra query for each line.
		    			map.put("store_name", getDataBase().getStringValue("SELECT name FROM Stores WHERE _id="+map.get("store_id"), null));
		    			setProductProcess(map);
					} while (mProductFlowCursor.moveToNext());	    				
				}
				mProductFlowCursor.close();
				// The order-level discount is applied after all lines are added, and then the
				// totals title is refreshed.
				mProcessFragment.setDiscount(mDiscountPercent*1.0d);
				mProcessFragment.onSetSumTitle();
			}
			cursor.close();
				
		}
	}
    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The tag is parsed through its string form, so it works whether the tag holds an Integer or
      // a Long in int range.
      outState.putInt("customer", Integer.valueOf(txtCustomer.getTag().toString()));
      outState.putString("customer_name", txtCustomer.getText().toString());
      // The whole line list is saved. Every map holds only strings, so it serializes.
      outState.putSerializable("arrays", mProcessFragment.mAdapter.mArray);
    }
    
    @SuppressWarnings("unchecked")
	@Override
    public void onRestoreInstanceState(Bundle inState) {
      super.onRestoreInstanceState(inState);
      // After a restore the tag is an Integer, not a Long. Every reader goes through toString, so
      // both forms work.
      txtCustomer.setTag(inState.getInt("customer"));
      txtCustomer.setText(inState.getString("customer_name"));
      // Clears first so lines already in the adapter are not doubled by addAll.
      mProcessFragment.mAdapter.mArray.clear();
      mProcessFragment.mAdapter.mArray.addAll((ArrayList<HashMap<String, Object>>)inState.getSerializable("arrays"));
      mProcessFragment.mAdapter.notifyDataSetChanged();
      mProcessFragment.onSetSumTitle();
    }

    /**
     * Keeps input on the barcode field without the soft keyboard, so scanner input lands there.
     */
    private void setFocus() {
    	editBarcode.requestFocus();
		Utils.HideBarcodeKeyboard(editBarcode, this);
	}
    
    
	/**
	 * Opens the picker with the current price type, read from the R.id.first tag.
	 */
	public void btnAddProduct_Click(View v) {
		Intent intent = new Intent(this, OutProductsActivity.class);
		intent.putExtra("price_type", Integer.valueOf(mOutUtilsFragment.mTextPriceType.getTag(R.id.first).toString()));
		intent.putExtra("type", "ORDER");
		startActivityForResult(intent, 1);
	}
	public void Customer_Click(View v) {
		Intent intent = new Intent(this, CustomersActivity.class);
		startActivityForResult(intent, 2);
	}
	private void onSetCustomer(long id,String name){
		txtCustomer.setTag(id);
		txtCustomer.setText(name);
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled, but focus returns to the barcode field in every
		// case.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				Bundle bundle = data.getExtras();
				// The picker returns a ready line map under "data", and it is added unchanged.
				HashMap<String, Object> map = (HashMap<String, Object >) bundle.get("data");
				setProductProcess(map);
				break;
			case 2:
				onSetCustomer(data.getLongExtra("id", 0),data.getStringExtra("name"));
				break;
			// The calculator returns row_id, store_id and the entered value. A missing id or store
			// turns into "-1".
			case 3://barcode
			    HashMap<String, Object> mProduct=new HashMap<String, Object>();
			    mProduct.put("id", String.valueOf(data.getLongExtra("row_id", -1)));
			    mProduct.put("store_id", String.valueOf(data.getLongExtra("store_id", -1)));
			    mProduct.put("amount", String.valueOf(data.getStringExtra("value")));
			    mProduct.put("note", "");
			    mProduct.put("store_name", getDataBase().getStringValue("SELECT name FROM Stores WHERE _id="+mProduct.get("store_id"), null));
			    // Price and name come from the currently selected price type. If the product has
			    // no price for it, the map gets its name and price 0.
			    Cursor cursor=getDataBase().getCursor("SELECT p.name,IFNULL(pp.val,0) FROM Products AS p "
			            + " LEFT JOIN ProductPrices AS pp ON pp.product_id=p._id AND pp.price_id= "+mOutUtilsFragment.mTextPriceType.getTag(R.id.first).toString()
			            + " WHERE p._id="+mProduct.get("id")
			            + " ORDER BY p.name LIMIT 1");
			    // Price and name are set only when the product row exists.
			    if(cursor.moveToFirst()){
                    mProduct.put("price", cursor.getString(1));
                    mProduct.put("name", cursor.getString(0));
			    }
			    cursor.close();
			    setProductProcess(mProduct);
			    break;
			}
		}
		setFocus();
	}

    /**
     * Handles only the ENTER key-down. Returning true consumes it, so the field does not process
     * it further.
     */
    View.OnKeyListener onBarcodeEnter = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // If the event is a key-down event on the "enter" button
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                String barcode=editBarcode.getText().toString().trim();
                // quotes are doubled so the barcode stays inside the SQL literal
                int product_id = getDataBase().getIntegerValue("SELECT product_id FROM ProductsBarcodes WHERE barcode='"+barcode.replace("'", "''")+"' LIMIT 1", null);
                if(product_id >0) {
                    Intent intent=new Intent(OrderActivity.this, CalculatorActivity.class);
                    // The calculator starts at "0" for the found product. The multi-store flag is
                    // passed so it can offer a store choice.
                    intent.putExtra("value", "0");
                    intent.putExtra("row_id", (long)product_id);
                    intent.putExtra("multi_rest", isMultiRest);
                    startActivityForResult(intent, 3);
                }else{
                    onPlayError();
                    Toast.makeText(getApplicationContext(),R.string.axnishnuli_shtrixkodit_saqoneli_ver_moidzebna,Toast.LENGTH_SHORT).show();
                }
                // The field is cleared on both paths, so the next scan starts from empty text.
                editBarcode.setText("");
                return true;
            }
            return false;
        }
    };

	/**
	 * The player is created on first use and reused for later errors. onDestroy releases it.
	 */
	private void onPlayError() {
		if(mPlayer==null){
			mPlayer=MediaPlayer.create(this, R.raw.barcode_error_2);
		}
		mPlayer.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mPlayer!=null) mPlayer.release();
	}
	
	/**
	 * Each added line goes into the adapter and refreshes the totals title at once.
	 */
	private void setProductProcess(HashMap<String, Object> map){
		mProcessFragment.mAdapter.onAddProduct(map);
		mProcessFragment.onSetSumTitle();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.inventorynew, menu);
	    return true;
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	switch (item.getItemId()) {
    	// onSave returns the document id, or 0 when the list is empty or any write fails, and then
    	// the screen stays open. On success, Yes uploads the order through OnOrderSendTask and No
    	// finishes with RESULT_OK. Either way the local save is kept.
    	case R.id.action_inventorynew_save:
    		int res=onSave();
    		if(res>0){
				new AlertDialog.Builder(this)      	
				.setMessage(getResources().getString(R.string.tan_avtvirto))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.diax),
						new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								OnOrderSendTask mTask=new OnOrderSendTask();
		    					mTask.execute(res);
							}
						})
				.setNegativeButton(getResources().getString(R.string.ara),
						new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent=new Intent();
	    	    		        setResult(RESULT_OK, intent);
	    	    	            finish();
							}
						}).create().show();
    		}
    		return true;
    	case android.R.id.home:
    		finish();
    		return true;
    	default:
    		break;
    	}
        return false;
    }
    
    /**
     * Each failed write ends the transaction without setTransactionSuccessful. That rolls back
     * everything written so far and returns 0. Only a full pass commits and returns the document
     * id.
     */
    private int onSave(){
    	
    	if(mProcessFragment.mAdapter.getCount()==0){
    		Toast.makeText(this, R.string.sasaqonlo_sia_carielia, Toast.LENGTH_SHORT).show();
    		return 0;
    	}
    	getDataBase().mDataBase.beginTransaction();
    	ContentValues cv = new ContentValues();
    	cv.put("purpose", "საქონლის შეკვეთა");
    	// The timestamp uses the device's local time zone.
    	cv.put("tdate",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    	// The store and staff come from settings as strings, with "0" when they are not set.
    	cv.put("store_id",Utils.getSettings(this).getString("settings_key_store", "0"));
    	cv.put("staff_id",Utils.getSettings(this).getString("settings_key_staff", "0"));
        //INSERT OR UPDATE "GeneralDocs"
    	if(mGeneralId >0){
		    if(!getDataBase().ExecuteUpdateSql("GeneralDocs", cv, "_id="+mGeneralId)){
		    	getDataBase().mDataBase.endTransaction();
		    	return 0;
		    }
    	}
    	else{
    		if(!getDataBase().ExecuteInsertSql("GeneralDocs", cv)){
		    	getDataBase().mDataBase.endTransaction();
		    	return 0;
		    }
    	}
    	cv.clear();
     	// A new document's id comes from getUniqueTableID, which is called right after the insert
     	// on the same transaction.
     	int general_id=(mGeneralId>0)? mGeneralId : getDataBase().getUniqueTableID("GeneralDocs");
    	cv.put("general_id",general_id);
    	cv.put("amount",mProcessFragment.getFullSum());
    	// Every header field is read from a view tag, so the tags, not the displayed text, are
    	// what gets stored.
    	cv.put("customer_id", txtCustomer.getTag().toString());
    	cv.put("pay_type", mOutUtilsFragment.mTextPayType.getTag().toString());
    	cv.put("discount_percent", mOutUtilsFragment.mTextDiscount.getTag().toString());
    	cv.put("price_type_id", mOutUtilsFragment.mTextPriceType.getTag(R.id.first).toString() );
    	cv.put("pay_days", mOutUtilsFragment.mTextPayDate.getTag().toString());
    	 //write in Orders
    	if(mGeneralId >0)
    	{
		    if(!getDataBase().ExecuteUpdateSql("Orders", cv, "general_id="+mGeneralId)){
		    	getDataBase().mDataBase.endTransaction();
		    	return 0;
		    }
    	}
    	else
    	{
    		 if(!getDataBase().ExecuteInsertSql("Orders", cv)){
 		    	getDataBase().mDataBase.endTransaction();
 		    	return 0;
 		    }
    	}
    	
    	//delete rows
    	if(mGeneralId >0){
    		if(!getDataBase().ExecuteDeleteSql("OutsFlow", "general_id="+general_id, new String[]{})){
    			getDataBase().mDataBase.endTransaction();
    			return 0;
    		}
    	}
	    //write products in OutsFlow
	    for (HashMap<String, Object> map:mProcessFragment.mAdapter.mArray){
	    	cv.clear();
	    	cv.put("general_id",general_id);
	    	cv.put("product_id", map.get("id").toString());
	    	cv.put("quantity", map.get("amount").toString());
	    	// Line discount is stored as 0. The order discount is kept in Orders.discount_percent.
	    	cv.put("discount",0);
	    	cv.put("store_id", map.get("store_id").toString());
	    	cv.put("price", map.get("price").toString());
	    	
	    	if(!getDataBase().ExecuteInsertSql("OutsFlow", cv)){
		    	getDataBase().mDataBase.endTransaction();
		    	return 0;
		    }
	    }
    	getDataBase().mDataBase.setTransactionSuccessful();
		getDataBase().mDataBase.endTransaction();
		return general_id;	
    }
    /**
     * Turns the displayed text into a number. For "15 %", the '%' becomes a space and trimming
     * leaves "15", which gives 15.0. Empty text is ignored.
     */
    TextWatcher DiscountChange = new TextWatcher()
    {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void afterTextChanged(Editable t) {
            if(t.length()!=0){
            	mProcessFragment.setDiscount(Double.valueOf(t.toString().replace('%', ' ').trim()));
                mProcessFragment.onSetSumTitle();
            }
        }
    };
	
    /**
     * Builds the order JSON for the saved document and sends it. The Boolean result decides
     * whether the document statuses are updated.
     */
    private class OnOrderSendTask extends AsyncTask<Integer, Void, Boolean> {
	     private ProgressDialog dialog = new ProgressDialog(OrderActivity.this);
	     /**
	      * Shadows the activity field and keeps the id for onPostExecute.
	      */
	     private int mGeneralId;
	     @Override
	     protected Boolean doInBackground(Integer... generalId) {
	    	 mGeneralId=generalId[0];
	    	 Sync sync=new Sync(getApplicationContext(),getDataBase());
	    	 return sync.SendOrder(sync.getOrderJson(generalId[0]));
	    	 
	     }
	     @Override
         protected void onPreExecute() {
             dialog.show();
             dialog.setMessage(getResources().getString(R.string.mimdinareobs_atvirtva));
         }
	     @Override
	     protected void onPostExecute(final Boolean success) {
	    	 dialog.dismiss();
    	    // A successful send marks the document as uploaded, and also marks money-in when
    	    // auto_money_in is on. A failure only shows a toast. Both paths finish with RESULT_OK.
    	    if(success){
	    		getDataBase().UpdateGeneralDocsStatus(mGeneralId);
	    		if(isAutoMoneyIn) getDataBase().UpdateMoneyInGeneralDocsStatus(mGeneralId);
		    }else Toast.makeText(getApplicationContext(),R.string.atvirtva_ver_shesrulda,Toast.LENGTH_LONG).show();     	        
    	    Intent intent=new Intent();
	        setResult(RESULT_OK, intent);
            finish();
    	 }
	}
}
