/*
 * Numeric keypad screen that hands an entered amount back to its caller through setResult. Intent
 * extras choose the mode: either one value, checked against the product's stock rest unless
 * money-in is set, or the "in" mode with separate price and quantity fields. Outside money-in mode
 * a store spinner is filled from the database. Each selection starts a GetProductRestTask, which
 * fetches the rest in the background and leaves it as the tag of txtRest for the OK handler to
 * check. Digit, backspace and clear buttons edit the single field, or in "in" mode whichever of
 * the two fields has focus.
 */
package fina.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import data.DataFuncs;
import data.DataHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sync.Sync;

import utils.Utils;

public class CalculatorActivity extends Activity {
	private String mValue;
	private long mRowId;
	private boolean isMultiRest = false;
	/**
	 * Set whenever the "money_in" key is present, whatever its value; isOrder and isIn follow the
	 * same rule for their keys.
	 */
	private boolean isMoneyIn = false;
	private boolean isOrder = false;
	private boolean isIn = false;
	private Spinner sp;
	private EditText mEditText,inPriceEdit, inQuantityEdit;
	private DecimalFormat dcf;
	/**
	 * A nonzero store id fixes the spinner to that store and disables it.
	 */
	private long storeId = 0;
	/**
	 * The most recently started rest task, kept so onDestroy can dismiss its progress dialog.
	 */
	private GetProductRestTask mRestTask;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);
        
        // ** get data ** //
        Bundle b = getIntent().getExtras();
        // Without extras the screen returns before any button listener is set, so the keypad shows
        // but does nothing.
        if(b == null)
        	return;
        mValue = b.getString("value");
        mRowId = b.getLong("row_id");
        isMultiRest = b.getBoolean("multi_rest");
        isMoneyIn = b.containsKey("money_in");
        isOrder = b.containsKey("order");
        isIn = b.containsKey("in");
        storeId = b.getLong("store_id");
        
        // * number format *
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        dcf = new DecimalFormat(Utils.getDecimaNumberZeros(2));
        dcf = (DecimalFormat) numberFormat;
        dcf.setGroupingUsed(false);
        
        // ** spinner ** //
        sp = (Spinner) findViewById(R.id.spinner);
        sp.setEnabled(isMultiRest || isOrder);
        
        // * fixed store id *
        if(storeId != 0)
        	sp.setEnabled(false);
        
        if(isMoneyIn || isIn)
        	sp.setVisibility(View.GONE);
        
        if(!isMoneyIn) {
	        // ** stores list ** //
	        final DataHelper helper = new DataHelper(this);
			helper.CreateDatabase();
			final DataFuncs mData = new DataFuncs(helper.m_DataBase);
	        
			// The store filter becomes a literal in the SQL below: with "0" the CASE yields each
			// row's own _id, so every store is listed; with, say, "5" only store 5 is. A fixed
			// storeId wins, then multi-rest gives "0", otherwise the store saved in settings is
			// used.
			String store = storeId == 0 ? (isMultiRest ? "0" : Utils.getSettings(CalculatorActivity.this).getString("settings_key_store", "0")) : String.valueOf(storeId); 
			
	        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
					this, 
					android.R.layout.simple_spinner_item, 
					mData.getCursor("SELECT _id,name FROM Stores WHERE _id=(CASE WHEN "+store+"=0 THEN _id ELSE "+store+" END)"), 
					new String[] { "name" }, 
					new int[] {android.R.id.text1},
					SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);
	        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView arg0, View v, int pos, long id) {
					// The task takes row id then store id; in "in" mode no rest is fetched.
					if(!isIn)
						(mRestTask = new GetProductRestTask(mData)).execute(mRowId, id);
				}
	
				@Override
				public void onNothingSelected(AdapterView arg0) {				
				}
	        	
	        });
        }
		mEditText = (EditText) findViewById(R.id.txt_calc_res);
		// set value
		if (!TextUtils.isEmpty(mValue))
			mEditText.setText(mValue);
		
		if(isIn) {
			mEditText.setVisibility(View.GONE);
			findViewById(R.id.in_area).setVisibility(View.VISIBLE);
			
			inPriceEdit = (EditText) findViewById(R.id.txt_calc_in_price);
			inQuantityEdit = (EditText) findViewById(R.id.txt_calc_in_quantity);
			
			// In "in" mode the caller must pass both price_value and quantity_value, and only
			// non-empty values prefill the fields.
			if(!b.getString("price_value").contentEquals(""))
				inPriceEdit.setText(b.getString("price_value"));
			
			if(!b.getString("quantity_value").contentEquals(""))
				inQuantityEdit.setText(b.getString("quantity_value"));
		}
        
        // ** button click ** //
        findViewById(R.id.calc_btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// *** SUMMARIZE *** //
				if(!isIn) {
					double d = Utils.tryDoubleParse(mEditText.getText().toString());

					// Zero, negative or unreadable values (an empty field, a lone dot) are ignored
					// and the keypad stays open.
					if (d > 0) {
						Intent i = new Intent();
						i.putExtra("value", mEditText.getText().toString());
						i.putExtra("row_id", mRowId);

						if (!isMoneyIn) {

							TextView txtRest = (TextView) findViewById(R.id.txtRest);
							// Until a rest has loaded the tag is null and rest counts as 0, so any
							// positive amount is refused; with a rest of 3.5, entering 4 shows the
							// toast and keeps the keypad open.
							double rest = txtRest.getTag() != null ? (Double) txtRest.getTag()
									: 0;
							if (rest < d) {
								Toast.makeText(getApplicationContext(), R.string.raodenoba_axemateba_nashts, Toast.LENGTH_LONG).show();
								return;
							}

							// The spinner's row id is the Stores _id, so the caller learns which
							// store the amount applies to.
							i.putExtra("store_id", sp.getSelectedItemId());
						}
						CalculatorActivity.this.setResult(RESULT_OK, i);
						finish();
						
					}
				} else { // *** IN ***
					double price = Utils.tryDoubleParse(inPriceEdit.getText().toString());
					double quantity = Utils.tryDoubleParse(inQuantityEdit.getText().toString());
					
					// Both price and quantity must parse to positive numbers; otherwise nothing is
					// returned and the keypad stays open.
					if(price > 0 && quantity > 0) {
						Intent i = new Intent();
						i.putExtra("price_value", inPriceEdit.getText().toString());
						i.putExtra("quantity_value", inQuantityEdit.getText().toString());
						i.putExtra("row_id", mRowId);
						CalculatorActivity.this.setResult(RESULT_OK, i);
						finish();
					}
					
				}
				
				
			}
		});
        
        findViewById(R.id.calc_btn_clear).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String text = "";
				// get text
				if(!isIn)
					text = mEditText.getText().toString();
				else {
					// When neither field has focus the text stays empty and the button does
					// nothing.
					if(inQuantityEdit.isFocused()) 
						text = inQuantityEdit.getText().toString();
					else if(inPriceEdit.isFocused()) 
						text = inPriceEdit.getText().toString();
				}
					
				
				if (!text.isEmpty()) {
					// Removes the last character and falls back to "0" once nothing is left, so
					// "12" becomes "1" and then "0".
					text = text.substring(0, text.length() - 1);
					if (text.isEmpty())
						text = "0";
					
					if(!isIn) {
						mEditText.setText(text);
					} else {
						if(inQuantityEdit.isFocused()) 
							inQuantityEdit.setText(text);
						else if(inPriceEdit.isFocused()) 
							inPriceEdit.setText(text);
					}
						
				}
			}
		});
        
        findViewById(R.id.calc_btn_c).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// C resets the active field to "0" rather than to an empty string.
				if(!isIn)
					mEditText.setText("0");
				else {
					if(inQuantityEdit.isFocused()) 
						inQuantityEdit.setText("0");
					else if(inPriceEdit.isFocused()) 
						inPriceEdit.setText("0");
				}
				
			}
		});
        
        findViewById(R.id.calc_btn_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
      
        // ** number click ** //
        findViewById(R.id.calc_btn_0).setOnClickListener(numberClick);
        findViewById(R.id.calc_btn_1).setOnClickListener(numberClick);
        findViewById(R.id.calc_btn_2).setOnClickListener(numberClick);
        findViewById(R.id.calc_btn_3).setOnClickListener(numberClick);
        findViewById(R.id.calc_btn_4).setOnClickListener(numberClick);
        findViewById(R.id.calc_btn_5).setOnClickListener(numberClick);
        findViewById(R.id.calc_btn_6).setOnClickListener(numberClick);
        findViewById(R.id.calc_btn_7).setOnClickListener(numberClick);
        findViewById(R.id.calc_btn_8).setOnClickListener(numberClick);
        findViewById(R.id.calc_btn_9).setOnClickListener(numberClick);
        findViewById(R.id.calc_btn_dot).setOnClickListener(numberClick);
    }
    
    View.OnClickListener numberClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String text = ""; 

			// get text
			if(!isIn)
				text = mEditText.getText().toString();
			else {
				if(inQuantityEdit.isFocused()) 
					text = inQuantityEdit.getText().toString();
				else if(inPriceEdit.isFocused()) 
					text = inPriceEdit.getText().toString();
			}
			
			// The button's label is the character to append.
			String value = ((Button) v).getText().toString();
			
			// A dot is added only if the text has none. A digit replaces a lone "0" instead of
			// following it: "0" then 7 gives "7", "0" then "." gives "0.", and "12" then 3 gives
			// "123".
			if(value.contentEquals(".")) {
				if(text.contains("."))
					return;
				else
					value = text + value;
			} else if (!text.contentEquals("0")) {
				value = text + value;
			}
			
			if(!isIn)
				mEditText.setText(value);
			else {
				if(inQuantityEdit.isFocused()) 
					inQuantityEdit.setText(value);
				else if(inPriceEdit.isFocused()) 
					inPriceEdit.setText(value);
			}
		}
	};
    
    
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

	@Override
	protected void onDestroy() {
		// A rest still loading takes its dialog down with the screen; the later dismiss does nothing.
		if(mRestTask != null)
			mRestTask.dialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Fetches the stock rest of one product in one store off the main thread, showing a cancelable
	 * progress dialog meanwhile and writing the result into txtRest.
	 */
	private class GetProductRestTask extends
	AsyncTask<Long, Void, Double> {

		private ProgressDialog dialog = new ProgressDialog(
				CalculatorActivity.this);
		private DataFuncs df;
		
		public GetProductRestTask(DataFuncs df) {
			this.df = df;
		}
		
		@Override
		protected Double doInBackground(Long... pIds) {
			// The current time is passed with its space replaced by ";" and its colons by "_".
			return new Sync(CalculatorActivity.this, df).getProductRest(
					pIds[0],pIds[1], // row id, store id
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).replace(
							" ", ";").replace(":", "_"));
		}

		@Override
		protected void onPreExecute() {

			dialog.setMessage(CalculatorActivity.this.getResources()
					.getString(R.string.gtxovt_daelodot));
			dialog.setCancelable(true);
			dialog.show();

		}

		@Override
		protected void onPostExecute(Double result) {
			dialog.dismiss();
			// A null rest leaves txtRest and its earlier tag unchanged, so the OK check uses
			// whatever rest was loaded before, or 0.
			if (result == null) {
				Toast.makeText(CalculatorActivity.this,
						R.string.nashtebi_ver_chamoitvirta, Toast.LENGTH_LONG)
						.show();
			} else {
				TextView txtRest = (TextView) findViewById(R.id.txtRest);
				// dcf is the English number format without grouping, so 1234.5 shows as 1234.5,
				// not 1,234.5.
				txtRest.setText(dcf.format(result));
				// The unformatted Double goes into the tag because the OK handler compares against
				// it rather than against the shown text.
				txtRest.setTag(result);
			}
		}
	}
	
}
