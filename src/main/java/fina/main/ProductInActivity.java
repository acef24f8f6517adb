/*
 * Builds and edits an incoming-goods document: the user picks a customer, then adds product lines
 * through a product picker or by scanning a barcode and typing quantity and price in a calculator.
 * The lines collect in the process fragment's adapter list, which saving, state saving and restore
 * all read and write. Opening the screen with an "id" extra reloads an existing GeneralDocs row
 * with its ProductIns header and OutsFlow lines. Saving writes all three tables in one
 * transaction, then either uploads the document in a background task or only builds the signed
 * HTML invoice, and both paths close the screen with RESULT_OK.
 */
package fina.main;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fina.productout.CustomersActivity;
import fina.productout.OutProductsActivity;

import fragments.ProductProcessFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import models.SubCode;

import org.json.JSONException;

import sync.Sync;

import utils.Utils;

public class ProductInActivity extends BaseActivity{

	/**
	 * Shows the chosen customer's name and keeps the customer id as the view's tag; onSave reads a
	 * tag of "0" as no customer chosen.
	 */
	private TextView txtCustomer;
	private ProductProcessFragment mProcessFragment;	
	private EditText editBarcode;
	private MediaPlayer mPlayer;
	/**
	 * Set by the signature dialog's save button; while null, onGenerateInvoice does nothing.
	 */
	private Bitmap _signature;
	private String _html="";
	/**
	 * Zero for a new document, otherwise the GeneralDocs _id being edited, which turns onSave's
	 * inserts into updates and a delete-and-reinsert of the lines.
	 */
	int mGeneralId=0;
	/**
	 * Read from GeneralDocs when a document is reopened; a value above 0 blocks saving.
	 */
	int status=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_in);
		
		FragmentManager fm = getFragmentManager();
	    // The fragment must be found before onFill runs, because onFill adds rows to its adapter.
	    mProcessFragment = (ProductProcessFragment) fm.findFragmentById(R.id.process);
		
		txtCustomer = (TextView) findViewById(R.id.customerName);

		editBarcode = (EditText) findViewById(R.id.editTextBarcode);
		editBarcode.setOnKeyListener(onBarcodeEnter);
		
		((TextView) findViewById(R.id.customerName)).setText(R.string.momwodebeli);
		
		setFocus();

		// Runs after the views are bound, since it fills the customer view and the line list.
		onFill();
		
	}
	
	private void onFill(){
		
		mGeneralId = getIntent().getIntExtra("id", 0);
		// Only a positive "id" extra reloads data; a new document keeps the empty list and status
		// 0.
		if(mGeneralId>0){
			// The inner joins need the header and the customer to exist; if no row comes back,
			// nothing is loaded and status stays 0.
			Cursor cr = getDataBase().getCursor("SELECT o.customer_id, c.name, gd.status FROM GeneralDocs AS gd "
					+ " INNER JOIN ProductIns AS o ON o.general_id=gd._id "
					+ "INNER JOIN Customers AS c ON c._id=o.customer_id "
					+ "WHERE gd._id=" + mGeneralId + " LIMIT 1");
			if(cr.moveToFirst()){
				onSetCustomer(cr.getInt(0), cr.getString(1));
				status = cr.getInt(2);
				cr.close();
				cr = getDataBase().getCursor("SELECT fl.product_id,fl.store_id,fl.quantity,fl.price, p.name, fl.note, fl.sub_codes_data FROM OutsFlow AS fl "
						+ "INNER JOIN Products AS p ON p._id=fl.product_id "
						+ "WHERE general_id="+mGeneralId);
				if(cr.moveToFirst()){
					do {
						// Every value is stored as a String, the same shape the calculator path
						// builds, so onSave can call toString on any of them.
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", String.valueOf(cr.getInt(0)));
						map.put("store_id", String.valueOf(cr.getInt(1)));
						map.put("amount", String.valueOf(cr.getDouble(2)));
						map.put("price", String.valueOf(cr.getDouble(3)));
						map.put("name", String.valueOf(cr.getString(4)));
						map.put("store_name", getDataBase().getStringValue("SELECT name FROM Stores WHERE _id="+map.get("store_id"), null));
						map.put("note", String.valueOf(cr.getString(5)));
						try {
							// A null sub_codes_data becomes the text "null", which Gson reads as a
							// null list; the loop then throws, the exception is caught, and the
							// row is added without "sub_codes".
							parseSubCodes(map, String.valueOf(cr.getString(6)));
						} catch (Exception e) {
							e.printStackTrace();
						}
						setProductProcess(map);					
					} while (cr.moveToNext());
				}				
				// The sum title is refreshed once more after the last row, and also when no lines
				// were found.
				mProcessFragment.onSetSumTitle();
			}
			cr.close();
		}		
	}
	
	/**
	 * Turns a JSON array of {Id, Name} objects into an Id-to-Name map under "sub_codes"; a
	 * repeated Id keeps its last Name, so [{"Id":5,"Name":"A"},{"Id":5,"Name":"B"}] gives {5:"B"}.
	 */
	private void parseSubCodes(HashMap<String, Object> map, String json) throws JSONException{
		Type type = new TypeToken<ArrayList<SubCode>>(){}.getType();
		ArrayList<SubCode> data = new Gson().fromJson(json, type);
		HashMap<Integer, String> subs = new HashMap<Integer, String>();
		for (SubCode subCode : data) {
			subs.put(subCode.Id, subCode.Name);			
		}		
		map.put("sub_codes", subs);			
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		// The tag is read back through its string form and stored as an int.
		saveInstanceState.putInt("customer", Integer.valueOf(txtCustomer.getTag().toString()));
		saveInstanceState.putString("customer_name", txtCustomer.getText().toString());		
		
		// The whole adapter list is serialized, so every value in its maps must be Serializable,
		// as the String and HashMap values built here are.
		saveInstanceState.putSerializable("arrays", mProcessFragment.mAdapter.mArray);
	}

	
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		// The restored tag is an Integer whose string form still compares against "0" in onSave.
		txtCustomer.setTag(inState.getInt("customer"));
		txtCustomer.setText(inState.getString("customer_name"));
		
		// The saved lines replace the adapter's rows, in the list the adapter shows.
		mProcessFragment.mAdapter.mArray.clear();
		mProcessFragment.mAdapter.mArray.addAll((ArrayList<HashMap<String, Object>>) inState.getSerializable("arrays"));
		mProcessFragment.mAdapter.notifyDataSetChanged();
		mProcessFragment.onSetSumTitle();
	}

	/**
	 * Keeps focus on the barcode field with the soft keyboard hidden, so the next scan lands
	 * there; it runs after every activity result.
	 */
	private void setFocus(){
		editBarcode.requestFocus();
		Utils.HideBarcodeKeyboard(editBarcode, this);
	}
	
	/**
	 * The picker's result comes back as request code 1 and is added as a line without changes.
	 */
	public void btnAddProduct_Click(View v){
		Intent intent = new Intent(this, OutProductsActivity.class);
		// Price type 3 lists the products with a price_id=3 row; the barcode path takes any product.
		intent.putExtra("price_type", 3);
		intent.putExtra("type", "IN");
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Request code 2 returns the chosen customer's id and name.
	 */
	public void Customer_Click(View v){
		Intent intent = new Intent(this, CustomersActivity.class);
		intent.putExtra("in", true);
		startActivityForResult(intent, 2);
	}
	
	private void onSetCustomer(long id, String name){
		
		txtCustomer.setTag(id);
		txtCustomer.setText(name);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result changes nothing except returning focus to the barcode field.
		if(resultCode==RESULT_OK){	
			switch (requestCode) {
			case 1:				
				setProductProcess((HashMap<String, Object>)data.getExtras().get("data"));			
				break;
			case 2:
				onSetCustomer(data.getLongExtra("id", 0), data.getStringExtra("name"));	
				break;
			// Request code 3 is the calculator opened by a barcode scan; the line is built here
			// from its extras.
			case 3:
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", String.valueOf(data.getLongExtra("row_id", -1)));
				// The store comes from the settings, "0" when none is set, the same key onSave
				// checks.
				map.put("store_id", Utils.getSettings(this).getString("settings_key_in_store", "0"));
				map.put("amount", String.valueOf(data.getStringExtra("quantity_value")));
				map.put("note", "");
				
				map.put("store_name", getDataBase().getStringValue("SELECT name FROM Stores WHERE _id="+map.get("store_id"), null));
				
				// The price is the one typed in the calculator, so a product without a price_id=3
				// row is found too.
				map.put("price", data.getStringExtra("price_value"));
				Cursor cMap = getDataBase().getCursor("SELECT p.name,pp.val FROM Products AS p " 
						+" LEFT JOIN ProductPrices AS pp ON pp.product_id=p._id AND pp.price_id=3 " 
						+" WHERE p._id="+map.get("id")+ " ORDER BY p.name LIMIT 1");					
				// If the product row is missing, the map gets no "name" key.
				if(cMap.moveToFirst()){						
					map.put("name", cMap.getString(0));					
				}				
				cMap.close();
				
				setProductProcess(map);

				break;
			default:
				break;
			}
		}
		
		setFocus();
	}
	
	OnKeyListener onBarcodeEnter = new OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the key-down of Enter acts, so the key-up of the same press does not run a
			// second lookup.
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
				String strBarcode = editBarcode.getText().toString().trim();	
				
				// quotes are doubled so the barcode stays a single SQL string literal
				int rowId = getDataBase().getIntegerValue("SELECT product_id FROM ProductsBarcodes WHERE barcode='"+strBarcode.replace("'", "''")+"' LIMIT 1", null);
				
				// A product id above 0 opens the calculator; otherwise the error sound plays and a
				// toast shows.
				if(rowId>0){
					Intent intent = new Intent(ProductInActivity.this, CalculatorActivity.class);
					// The calculator starts with empty price and quantity; its result returns as
					// request code 3.
					intent.putExtra("value", "0");
					intent.putExtra("in", true);
					intent.putExtra("price_value", "");
					intent.putExtra("quantity_value", "");
					// Cast to long because case 3 reads the extra with getLongExtra, which would
					// not find an int extra.
					intent.putExtra("row_id", (long)rowId);
					startActivityForResult(intent, 3);
				} else {
					onPlayError();
					Toast.makeText(getApplicationContext(), R.string.axnishnuli_shtrixkodit_saqoneli_ver_moidzebna, Toast.LENGTH_SHORT).show();
				}				
				
				// The field is cleared whether or not the barcode matched, ready for the next
				// scan.
				editBarcode.setText("");
				// Returning true consumes the Enter key so it does not reach the field as typed
				// input.
				return true;
			}
			
			return false;
		}
	};
	
	private void onPlayError(){			
		// The player is created on the first error and reused for later ones.
		if(mPlayer==null)
			mPlayer = MediaPlayer.create(ProductInActivity.this, R.raw.barcode_error_2);
		
		mPlayer.start();
	}	

	@Override
	protected void onDestroy() {
		// The error player, if one was made, is released with the screen.
		if(mPlayer!=null)
			mPlayer.release();
		super.onDestroy();
	}

	/**
	 * Each path that adds a line goes through here, so the sum title follows every added row.
	 */
	private void setProductProcess(HashMap<String, Object> map){			

		mProcessFragment.mAdapter.onAddProduct(map);		

		mProcessFragment.onSetSumTitle();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.in_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_inventorynew_save:
			// A reopened document whose stored status is above 0 is not saved again.
			if(status>0){
				Toast.makeText(getApplicationContext(), R.string.shesxidva_ukve_atvirtulia, Toast.LENGTH_SHORT).show();
				return true;
			}
			// onSave returns 0 after showing its own message or rolling back, so nothing more
			// happens then.
			final int res = onSave();
			if(res>0){
				// The dialog cannot be cancelled, so the user must choose between uploading now
				// and only saving.
				new AlertDialog.Builder(ProductInActivity.this)
				.setMessage(getResources().getString(R.string.tan_avtvirto))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.diax), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {		
						// The task builds the invoice and uploads off the main thread, then closes
						// the screen itself.
						new OnInSendTask().execute(res);					
					}
				})
				.setNegativeButton(getResources().getString(R.string.ara), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();					
						// The saved document, new or reopened, gets its invoice on this path too.
						onGenerateInvoice(res);		
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				})
				.create()
				.show();
			}
			
			return true;
		case R.id.action_operation_signature:
			// Falls through to return false after the dialog opens.
			onSignature();
			break;
		}
		return false;
	}


	/**
	 *	Returns the general document id if saved successfully, otherwise 0.
	 */
	private int onSave(){

		// The checks run in order, empty list, then customer, then store; the first failing one
		// shows its toast and nothing is written.
		if(mProcessFragment.mAdapter.getCount()==0){
			Toast.makeText(ProductInActivity.this, R.string.sasaqonlo_sia_carielia, Toast.LENGTH_SHORT).show();
			return 0;
		}

		if(txtCustomer.getTag().toString().contentEquals("0")){
			Toast.makeText(ProductInActivity.this, R.string.airchiet_momcodebeli, Toast.LENGTH_SHORT).show();
			return 0;
		}

		String storeId = Utils.getSettings(this).getString("settings_key_in_store", "0");
		if(storeId.contentEquals("0")){
			Toast.makeText(ProductInActivity.this, "აირჩიეთ საწყობი პარამეტრებში", Toast.LENGTH_SHORT).show();
			return 0;
		}

		// Each failure below ends the transaction without marking it successful, so no partial
		// document stays in any of the three tables.
		getDataBase().mDataBase.beginTransaction();

		ContentValues row = new ContentValues();
		row.put("purpose", "საქონლის შესყიდვა");
		// The date is the time of saving, so editing a document replaces its earlier date.
		row.put("tdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		row.put("store_id", storeId);
		row.put("staff_id", Utils.getSettings(this).getString("settings_key_staff", "0"));

		if(mGeneralId>0){
			if(!getDataBase().ExecuteUpdateSql("GeneralDocs", row, "_id="+mGeneralId)){
				getDataBase().mDataBase.endTransaction();
				return 0;
			}
		} else {
			if(!getDataBase().ExecuteInsertSql("GeneralDocs", row)){
				getDataBase().mDataBase.endTransaction();
				return 0;
			}
		}

		row.clear();
		// A new document takes its id from getUniqueTableID on GeneralDocs after the insert; an
		// edited one keeps mGeneralId.
		int generalId = mGeneralId==0 ? getDataBase().getUniqueTableID("GeneralDocs") : mGeneralId;
		row.put("general_id", generalId);
		row.put("amount", mProcessFragment.getFullSum());
		// The html stays empty until onGenerateInvoice fills it for a signed document.
		row.put("html", "");
		row.put("customer_id", txtCustomer.getTag().toString());

		if(mGeneralId>0){
			if(!getDataBase().ExecuteUpdateSql("ProductIns", row, "general_id="+mGeneralId)){
				getDataBase().mDataBase.endTransaction();
				return 0;
			}
		} else {
			if(!getDataBase().ExecuteInsertSql("ProductIns", row)){
				getDataBase().mDataBase.endTransaction();
				return 0;
			}
		}

		if(mGeneralId>0){
			// On edit the old lines are deleted, and all lines in the adapter are inserted again
			// below.
			if(!getDataBase().ExecuteDeleteSql("OutsFlow", "general_id="+generalId, new String[]{})){
				getDataBase().mDataBase.endTransaction();
				return 0;
			}
		}

		ArrayList<HashMap<String, String>> subCodes = new ArrayList<HashMap<String,String>>();
		for (HashMap<String, Object> data : mProcessFragment.mAdapter.mArray) {
			// The list is reused for each line and cleared first, so each line's JSON holds only
			// its own codes, and a line without codes stores [].
			subCodes.clear();
			if(data.get("sub_codes")!=null){
				HashMap<Integer, String> subs = (HashMap<Integer, String>) data.get("sub_codes");
				for (Integer key : subs.keySet()) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("Id", key.toString());
					map.put("Name", subs.get(key));
					subCodes.add(map);
				}
			}
			
			row.clear();
			row.put("general_id", generalId);
			row.put("product_id", data.get("id").toString());
			row.put("quantity", data.get("amount").toString());
			row.put("discount", 0);
			// Every line takes the store from the settings, not the store_id kept in its map.
			row.put("store_id", storeId);
			row.put("price", data.get("price").toString());
			row.put("note", data.get("note").toString());
			// Stored as [{"Id":..,"Name":..}], the SubCode shape that both parseSubCodes read.
			row.put("sub_codes_data", new Gson().toJson(subCodes));

			if(!getDataBase().ExecuteInsertSql("OutsFlow", row)){
				getDataBase().mDataBase.endTransaction();
				return 0;
			}
		}	
		getDataBase().mDataBase.setTransactionSuccessful();
		getDataBase().mDataBase.endTransaction();

		// Reached only when every write succeeded and the transaction was committed.
		return generalId;		
	}

	private void onSignature(){
		try{
			View layout = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
					inflate(R.layout.dialog_signature, (ViewGroup) findViewById(R.id.signature_layout), true);
			final SignaturePad _pad = (SignaturePad) layout.findViewById(R.id.signature_pad);				

			new AlertDialog.Builder(this)
			.setTitle(R.string.xelmocera)
			.setView(layout)
			.setPositiveButton(getResources().getString(R.string.shenaxva), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Saving replaces any earlier signature; closing clears the pad and keeps the
					// signature saved before.
					_signature = _pad.getSignatureBitmap();				
				}
			}).setNegativeButton(getResources().getString(R.string.daxurva), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					_pad.clear();
					dialog.dismiss();
				}
			})
			.create().show();

		} catch (Exception ex){
			ex.printStackTrace();
		}

	}

	private void onGenerateInvoice(int id){
		try{
			// Without a signature no invoice is built, so ProductIns.html keeps the empty text
			// from onSave.
			if(_signature!=null){
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value has no effect on the bytes.
				_signature.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray(); 

				HashMap<String, Object> data = new HashMap<String, Object>();
				ArrayList<HashMap<String, Object>> products = new ArrayList<HashMap<String,Object>>();

				// Only the first Company row is used; with none, the company keys stay unset.
				Cursor cr = getDataBase().getCursor("SELECT name,code,address,phone FROM Company");
				if(cr.moveToFirst()){
					data.put("company_name", cr.getString(cr.getColumnIndex("name")));
					data.put("company_code", cr.getString(cr.getColumnIndex("code")));
					data.put("company_phone", cr.getString(cr.getColumnIndex("phone")));
					data.put("company_address", cr.getString(cr.getColumnIndex("address")));
				}
				cr.close();

				HashMap<String, Object> mapRow = new HashMap<String, Object>();
				double summ = 0;
				DecimalFormat decimalFormat = new DecimalFormat("#0.00");

				// The line sum is computed in SQL as quantity times price, for example quantity 2
				// and price 3.5 give 7, written as "7.00".
				cr = getDataBase().getCursor("SELECT c.name AS vendor_name, c.code AS vendor_code, p.name, p.unit_name, fl.quantity,fl.price, fl.quantity*fl.price AS summ FROM OutsFlow AS fl "
						+"INNER JOIN ProductIns AS gd ON gd.general_id=fl.general_id "
						+"INNER JOIN Customers AS c ON c._id=gd.customer_id "
						+"INNER JOIN Products AS p ON p._id=fl.product_id WHERE fl.general_id="+id);					
				if(cr.moveToFirst()){
					// Vendor fields come from the first row; all rows share one general_id and so
					// one customer.
					data.put("vendor_name", cr.getString(cr.getColumnIndex("vendor_name")));
					data.put("vendor_code", cr.getString(cr.getColumnIndex("vendor_code")));
					do{
						mapRow = new HashMap<String, Object>();
						mapRow.put("name", cr.getString(cr.getColumnIndex("name")));
						mapRow.put("summ", decimalFormat.format(cr.getDouble(cr.getColumnIndex("summ"))));
						mapRow.put("quantity", decimalFormat.format(cr.getDouble(cr.getColumnIndex("quantity"))));
						mapRow.put("unit_name", cr.getString(cr.getColumnIndex("unit_name")));
						mapRow.put("price", decimalFormat.format(cr.getDouble(cr.getColumnIndex("price"))));
						products.add(mapRow);
						// The total adds the unrounded sums, and only the total is formatted, so
						// two lines of 1.005 each total 2.01.
						summ += cr.getDouble(cr.getColumnIndex("summ"));
					} while(cr.moveToNext());
					// full_summ is set only when the document has lines.
					data.put("full_summ", decimalFormat.format(summ));
				}				
				cr.close();
				
				data.put("products", products);
				// The signature goes in as a data URI, so the HTML carries the image inline.
				data.put("image", "data:image/png;base64,"+Base64.encodeToString(byteArray, Base64.DEFAULT));
				data.put("tdate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));

				// The stored html is updated only when createHtml reports success; a read failure
				// is only logged.
				if(Utils.createHtml(getApplicationContext(), data)){
					try{								
						ContentValues row = new ContentValues();
						// The stored html is read back from the FINA folder where createHtml
						// wrote it.
						InputStream iStream = getContentResolver().openInputStream(Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/FINA/invoice.html"));
						row.put("html", new String(Utils.getBytes(iStream)));
						getDataBase().ExecuteUpdateSql("ProductIns", row, "general_id="+id);
					} catch (Exception ex) {
						ex.printStackTrace();
					}				
				}
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs invoice building and the upload on a background thread, behind a progress dialog.
	 */
	private class OnInSendTask extends AsyncTask<Integer, Void, Boolean>{

		private ProgressDialog dialog = new ProgressDialog(ProductInActivity.this);
		/**
		 * This id shadows the activity's field and is kept for onPostExecute.
		 */
		private int mGeneralId;

		@Override
		protected Boolean doInBackground(Integer ... params) {

			mGeneralId = params[0];
			
			// Invoice building runs before the upload, inside the same background step.
			onGenerateInvoice(mGeneralId);	
			
			Sync sync = new Sync(getApplicationContext(), getDataBase());

			// getInJson builds the payload for this document, and SendIn's result decides the
			// status update.
			return sync.SendIn(sync.getInJson(params[0]));
		}

		protected void onPreExecute(){
			dialog.show();
			dialog.setMessage(getResources().getString(R.string.mimdinareobs_atvirtva));
		}

		protected void onPostExecute(Boolean result){

			dialog.dismiss();

			// Only a successful upload updates the document's status; on failure a toast shows,
			// and the screen still closes with RESULT_OK.
			if(result)
				getDataBase().UpdateGeneralDocsStatus(mGeneralId);
			else
				Toast.makeText(getApplicationContext(), R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();

			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();			
		}
	}
}
