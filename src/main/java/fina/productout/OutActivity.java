/*
 * Builds and saves an outgoing-products (sale) document and uploads it. The screen holds a
 * customer, price type, pay type, pay days, discount and a list of product rows kept in the
 * process fragment's adapter. Rows arrive either from the product picker or from a scanned barcode
 * routed through the calculator; both paths end in setProductProcess. Saving writes GeneralDocs,
 * Outs, OutsFlow, optional WaybillData and optional money-in rows in one database transaction,
 * then OnOutSendTask sends the document through Sync and finishes the activity. With auto money-in
 * on, saving first passes through a dialog that sets mMoneyInAmount, which onSave reads.
 */
package fina.productout;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import fina.main.BaseActivity;
import fina.main.CalculatorActivity;
import fina.main.R;

import fragments.OutUtilsFragment;
import fragments.ProductProcessFragment;
import fragments.WaybillFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import sync.Sync;

import utils.Utils;

public class OutActivity extends BaseActivity {

    /**
     * Request codes tell onActivityResult which child activity returned.
     */
    private static final int PRODUCTS_INTENT_REQUEST_CODE = 1;
    private static final int CUSTOMERS_INTENT_REQUEST_CODE = 2;
    private static final int CALCULATOR_REQUEST_CODE = 3;

    private ProductProcessFragment mProcessFragment;
    private OutUtilsFragment mOutUtilsFragment;
    private WaybillFragment mWaybillFragment;

    /**
     * Filled from the waybill dialog only at save time; stays null unless that dialog was opened
     * and returned data.
     */
    private HashMap<String,String> _waybillData;

    private EditText editBarcode;
    private TextView txtCustomer;

    private MediaPlayer mPlayer;
    /**
     * Both flags are read from settings in onCreate. mMoneyInAmount is set only by the money-in
     * dialog's save button.
     */
    private boolean isMultiRest = false;
    private boolean isAutoMoneyIn = false;
    private String mMoneyInAmount;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_out);

        FragmentManager fragmentManager = getFragmentManager();

        // Both fragments come from the layout by id and must exist before the defaults below are
        // written into their views.
        mProcessFragment = (ProductProcessFragment) fragmentManager.findFragmentById(R.id.process);
        mOutUtilsFragment = (OutUtilsFragment) fragmentManager.findFragmentById(R.id.oututils);

        //Price type
        mOutUtilsFragment.mTextPriceType.setTag(R.id.first, 3); //Default price 3
        // The shown name is read from Prices row 3 so it matches the tag above. The tag under
        // R.id.first is the id that product queries and onSave read.
        mOutUtilsFragment.mTextPriceType.setText(String.valueOf(getDataBase().getStringValue("SELECT name FROM Prices WHERE _id=3", null)));
        //Pay Type
        mOutUtilsFragment.mTextPayType.setText(getResources().getStringArray(R.array.paytypes)[0]);
        // The tags, not the texts, are what onSave stores. Here pay type 0 is the index of the
        // first entry shown from the array.
        mOutUtilsFragment.mTextPayType.setTag(0);
        //Pay Date
        mOutUtilsFragment.mTextPayDate.setText("30 " + getResources().getString(R.string.dge));
        // A pay period of 30 days is kept as the number 30 in the tag.
        mOutUtilsFragment.mTextPayDate.setTag(30);
        //Discount
        mOutUtilsFragment.mTextDiscount.setText("0 %");
        mOutUtilsFragment.mTextDiscount.setTag(0);
        // The discount tag (0) is what gets saved as discount_percent, while the listener below
        // feeds the text into the running total.
        mOutUtilsFragment.mTextDiscount.addTextChangedListener(DiscountChange);

        txtCustomer = (TextView) findViewById(R.id.customerName);

        editBarcode = (EditText) findViewById(R.id.editTextBarcode);
        // A scanner usually ends its input with Enter, which the listener below turns into a
        // product lookup.
        editBarcode.setOnKeyListener(onBarcodeEnter);

        isMultiRest = Utils.getSettings(this).getBoolean("multiple_stores", false);
        isAutoMoneyIn = Utils.getSettings(this).getBoolean("auto_money_in", false);
        // Starts with the barcode field focused and the soft keyboard hidden, so scans land in it.
        setFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // The customer tag is set as a long in onSetCustomer and saved here as an int through its
        // text, e.g. 42L becomes "42" and then 42.
        savedState.putInt("customer", Integer.valueOf(txtCustomer.getTag().toString()));
        savedState.putString("customer_name", txtCustomer.getText().toString());
        // The whole row list is stored as one serializable value, so every row map must be
        // serializable.
        savedState.putSerializable("arrays", mProcessFragment.mAdapter.mArray);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Restored as an Integer rather than a Long; onSave and onSaveInstanceState only read it
        // through toString, so either type works.
        txtCustomer.setTag(savedState.getInt("customer"));
        txtCustomer.setText(savedState.getString("customer_name"));
        // Replaces the adapter's rows with the saved ones, in the list the adapter shows.
        mProcessFragment.mAdapter.mArray.clear();
        mProcessFragment.mAdapter.mArray.addAll((ArrayList) savedState.getSerializable("arrays"));
        mProcessFragment.mAdapter.notifyDataSetChanged();
        // Recomputes the shown total after the rows were replaced.
        mProcessFragment.onSetSumTitle();
    }

    private void setFocus() {
        editBarcode.requestFocus();
        Utils.HideBarcodeKeyboard(editBarcode, this);
    }


    /**
     * Parses the discount text after the percent sign is blanked and the text trimmed, e.g. "5 %"
     * becomes "5" and then 5.0. Empty text is skipped, so clearing the field leaves the last
     * discount in place.
     */
    TextWatcher DiscountChange = new TextWatcher(){
        public void afterTextChanged(Editable s) {
            if(s.length()!=0){
                mProcessFragment.setDiscount(Double.valueOf(s.toString().replace('%',' ').trim()));
                mProcessFragment.onSetSumTitle();
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        public void onTextChanged(CharSequence s, int start, int before, int count){}
    };

    //Show All Products
    public void btnAddProduct_Click(View view){
        // The chosen price type id goes along so the picker lists prices of that type only; its
        // result comes back under PRODUCTS_INTENT_REQUEST_CODE.
        Intent intent = new Intent(this, OutProductsActivity.class);
        intent.putExtra("price_type", Integer.valueOf(mOutUtilsFragment.mTextPriceType.getTag(R.id.first).toString()));
        startActivityForResult(intent,PRODUCTS_INTENT_REQUEST_CODE);
    }

    public void Customer_Click(View view){
        // The customer picker returns "id" and "name" extras, handled in onActivityResult.
        Intent intent = new Intent(this, CustomersActivity.class);
        startActivityForResult(intent, CUSTOMERS_INTENT_REQUEST_CODE);
    }

    View.OnKeyListener onBarcodeEnter = new View.OnKeyListener(){
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down of Enter is handled; other keys and the key-up return false and
            // reach the field normally.
            if(event.getAction()== KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER) {
                // Perform action on Enter key press
                String barcode = editBarcode.getText().toString().trim();
                // A result above 0 counts as a match; any other value takes the error branch.
                int product_id = getDataBase().getIntegerValue("SELECT product_id FROM ProductsBarcodes WHERE barcode=? LIMIT 1", new String[]{barcode});
                if(product_id>0){
                    // A found product opens the calculator with a starting quantity of "0". The
                    // product id goes as row_id and comes back under CALCULATOR_REQUEST_CODE.
                    Intent intent = new Intent(OutActivity.this, CalculatorActivity.class);
                    intent.putExtra("value","0");
                    intent.putExtra("row_id",(long)product_id);
                    intent.putExtra("multi_rest", isMultiRest);
                    startActivityForResult(intent, CALCULATOR_REQUEST_CODE);
                }else {
                    onPlayError();
                    Toast.makeText(getApplicationContext(), R.string.axnishnuli_shtrixkodit_saqoneli_ver_moidzebna, Toast.LENGTH_SHORT).show();
                }
                // The field is cleared on both branches so the next scan starts empty, and
                // returning true consumes the Enter.
                editBarcode.setText("");
                return true;
            }
            return false;
        }
    };

    /**
     * The id kept in the tag is what onSave writes as customer_id and what onSaveInstanceState
     * saves.
     */
    private void onSetCustomer(long id, String name){
        txtCustomer.setTag(id);
        txtCustomer.setText(name);

        // The customer's address becomes the waybill's end point and the address of the store
        // chosen in settings (default "0") its start point.
        String end_address = getDataBase().getStringValue("SELECT address FROM Customers WHERE _id="+id+" LIMIT 1", null);
        String start_address = getDataBase().getStringValue("SELECT address FROM Stores WHERE _id="+Utils.getSettings(this).getString("settings_key_store", "0")+" LIMIT 1", null);

        ImageButton ibWaybill = (ImageButton)findViewById(R.id.btnWaybill);
        // The waybill button appears only once a customer is set. Each new customer replaces the
        // listener, so the dialog always opens with the latest addresses.
        ibWaybill.setVisibility(View.VISIBLE);
        ibWaybill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog fragment is made on each click and kept in the field, so onSave
                // reads only the most recently opened one.
                mWaybillFragment = WaybillFragment.newInstance(start_address, end_address);
                mWaybillFragment.show(getFragmentManager().beginTransaction(), "dialog");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results add nothing, but focus still returns to the barcode field below.
        if (resultCode == RESULT_OK) {
            switch (requestCode){
                case CUSTOMERS_INTENT_REQUEST_CODE:
                    onSetCustomer(intent.getLongExtra("id", 0L),intent.getStringExtra("name"));
                    break;
                case PRODUCTS_INTENT_REQUEST_CODE:
                    // The picker sends a ready row map under "data", built in OutProductsActivity.
                    setProductProcess((HashMap<String,Object>)intent.getExtras().get("data"));
                    break;
                case CALCULATOR_REQUEST_CODE:
                    // The barcode path skips the picker, so the row map is built here with the
                    // same keys the picker returns. A missing store_id becomes "-1".
                    HashMap<String,Object> data = new HashMap<>();
                    data.put("id", String.valueOf(intent.getLongExtra("row_id",-1)));
                    data.put("store_id", String.valueOf(intent.getLongExtra("store_id",-1)));
                    data.put("amount",String.valueOf(intent.getStringExtra("value")));
                    data.put("note", "");
                    data.put("store_name",getDataBase().getStringValue("SELECT name FROM Stores WHERE _id="+ data.get("store_id"), null));

                    // If the product has no price for the current price type, the row is added
                    // with its name and price 0, which the line's price item can change.
                    Cursor cursor = getDataBase().getCursor("SELECT p.name,IFNULL(pp.val,0) FROM Products AS p  LEFT JOIN ProductPrices AS pp ON pp.product_id=p._id AND pp.price_id=" +
                                                     mOutUtilsFragment.mTextPriceType.getTag(R.id.first).toString() +
                                                     " WHERE p._id="+ data.get("id") +
                                                     " ORDER BY p.name LIMIT 1");
                    // If no product has that id, the row goes in without "name" and "price" keys.
                    if(cursor.moveToFirst()){
                        data.put("price", cursor.getString(1));
                        data.put("name", cursor.getString(0));
                    }
                    cursor.close();
                    setProductProcess(data);

                    break;
            }
        }
        // Runs for every result, so the next scan can start at once.
        setFocus();
    }

    private void onPlayError(){
        // The error sound is created once on first use and reused. onDestroy releases it.
        if (mPlayer == null) {
            mPlayer = MediaPlayer.create(this, R.raw.barcode_error_2);
        }
        mPlayer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) mPlayer.release();
    }

    private void setProductProcess(HashMap<String,Object> result){
        // Adds the row and then refreshes the total, so the title always reflects the list.
        mProcessFragment.mAdapter.onAddProduct(result);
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
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaves without saving; the rows are not kept anywhere.
                finish();
                return true;
            case R.id.action_inventorynew_save:
                // With auto money-in, saving waits for the amount dialog. Otherwise it saves at
                // once and uploads only when onSave returns a positive document id.
                if(isAutoMoneyIn){
                    onMoneyIn();
                }else {
                    int generalID = onSave();
                    if (generalID > 0)
                        new OnOutSendTask().execute(generalID);
                }
                return true;
        }


        return false;
    }

    private void onMoneyIn(){
        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The amount field starts at the document's full sum, with the cursor at the end, so the
        // user can accept or edit it.
        editText.setText(mProcessFragment.getFullSum());
        editText.setSelection(editText.getText().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.tanxis_migheba)
                .setView(editText)
                .setPositiveButton(R.string.shenaxva,(dialog, which) -> {
                    // The amount must be stored before onSave runs, because the MoneyIn insert
                    // reads this field.
                    mMoneyInAmount = editText.getText().toString();
                    int generalID = onSave();
                    if (generalID > 0)
                        new OnOutSendTask().execute(generalID);
                    Utils.ShowHideKeyboard(false, editText, getApplicationContext());
                })
                .setNegativeButton(R.string.daxurva,(dialog, which) -> {
                    dialog.dismiss();
                    Utils.ShowHideKeyboard(false, editText, getApplicationContext());
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The keyboard is shown for the amount field; both buttons hide it again.
        Utils.ShowHideKeyboard(true,editText,this);
    }

    /**
     * Returns the new sale document's id, or 0 when the list is empty or any insert fails. Each
     * failure ends the transaction without marking it successful, so SQLite rolls back every row
     * written so far.
     */
    private int onSave(){
        if(mProcessFragment.mAdapter.getCount()==0){
            Toast.makeText(this,R.string.sasaqonlo_sia_carielia,Toast.LENGTH_SHORT).show();
            return 0;
        }

        getDataBase().mDataBase.beginTransaction();
        //Generals Data
        ContentValues values = new ContentValues();
        values.put("purpose","საქონლის რეალიზაცია");
        // The timestamp uses the device's local time in the format shown.
        values.put("tdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // Store and staff ids come from settings, "0" when unset.
        values.put("store_id",Utils.getSettings(this).getString("settings_key_store","0"));
        values.put("staff_id",Utils.getSettings(this).getString("settings_key_staff","0"));
        if (!getDataBase().ExecuteInsertSql("GeneralDocs",values)){
            getDataBase().mDataBase.endTransaction();
            return 0;
        }
        //Get Inserted ID
        values.clear();
        // This id ties the Outs, OutsFlow, WaybillData and MoneyIn rows to this document.
        int generalID = getDataBase().getUniqueTableID("GeneralDocs");

        //Out's Data
        values.put("general_id", generalID);
        values.put("amount", mProcessFragment.getFullSum());
        values.put("customer_id", txtCustomer.getTag().toString());
        values.put("pay_type", mOutUtilsFragment.mTextPayType.getTag().toString());
        // The discount tag is saved, not the text shown in the discount view.
        values.put("discount_percent", mOutUtilsFragment.mTextDiscount.getTag().toString());
        values.put("price_type_id", mOutUtilsFragment.mTextPriceType.getTag(R.id.first).toString());
        values.put("pay_days", mOutUtilsFragment.mTextPayDate.getTag().toString());
        values.put("waybill_num","");
        if (!getDataBase().ExecuteInsertSql("Outs",values)){
            getDataBase().mDataBase.endTransaction();
            return 0;
        }

        //OutsFlow Data
        for(HashMap<String,Object> data: mProcessFragment.mAdapter.mArray){
            values.clear();
            values.put("general_id", generalID);
            values.put("product_id", data.get("id").toString());
            values.put("quantity", data.get("amount").toString());
            values.put("discount",0);
            values.put("store_id",data.get("store_id").toString());
            values.put("price",data.get("price").toString());
            if (!getDataBase().ExecuteInsertSql("OutsFlow",values)){
                getDataBase().mDataBase.endTransaction();
                return 0;
            }
        }

        //WaybillData Data
        if(mWaybillFragment!=null && (_waybillData = mWaybillFragment.getData())!=null){
            values.clear();
            values.put("general_id", generalID);

            values.put("waybill_type",_waybillData.get("waybill_type"));
            values.put("transport_type",_waybillData.get("transport_type"));
            values.put("start_place",_waybillData.get("start_place"));
            values.put("end_place",_waybillData.get("end_place"));
            values.put("driver_code",_waybillData.get("driver_code"));
            values.put("driver_name",_waybillData.get("driver_name"));
            values.put("transport_num",_waybillData.get("transport_num"));
            values.put("pricep",_waybillData.get("pricep"));
            values.put("is_resident",_waybillData.get("is_resident"));
            // The stored payer is one above the value the dialog returns, e.g. "0" is saved as 1.
            values.put("transport_payer",Integer.valueOf(_waybillData.get("transport_payer")) + 1);
            values.put("transport_expence",_waybillData.get("transport_expence"));
            values.put("sender",_waybillData.get("sender"));
            values.put("receiver",_waybillData.get("receiver"));
            values.put("comment",_waybillData.get("comment"));

            if(!getDataBase().ExecuteInsertSql("WaybillData",values)){
                getDataBase().mDataBase.endTransaction();
                return 0;
            }
        }

        //Money In
        if(isAutoMoneyIn){
            values.clear();
            values.put("purpose","თანხის მიღება");
            values.put("tdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            values.put("store_id",Utils.getSettings(this).getString("settings_key_cash","0"));
            values.put("staff_id",Utils.getSettings(this).getString("settings_key_staff","0"));
            if (!getDataBase().ExecuteInsertSql("GeneralDocs",values)){
                getDataBase().mDataBase.endTransaction();
                return 0;
            }
            //Get Inserted ID
            values.clear();
            int moneyGeneralID = getDataBase().getUniqueTableID("GeneralDocs");

            //MoneyIn Data
            values.put("general_id",moneyGeneralID);
            // The amount is the text typed in the money-in dialog.
            values.put("amount",mMoneyInAmount);
            values.put("customer_id",txtCustomer.getTag().toString());
            values.put("ref_id", generalID);
            if(!getDataBase().ExecuteInsertSql("MoneyIn",values)){
                getDataBase().mDataBase.endTransaction();
                return 0;
            }
        }

        // Only reached when every insert succeeded; this commits them all together.
        getDataBase().mDataBase.setTransactionSuccessful();
        getDataBase().mDataBase.endTransaction();

        // The sale's id, not the money document's. OnOutSendTask uses it to update both statuses.
        return generalID;
    }

    /**
     * Uploads one saved document in the background behind a progress dialog, then closes the
     * activity.
     */
    private class OnOutSendTask extends AsyncTask<Integer,Void,Boolean> {

        private ProgressDialog dialog = new ProgressDialog(OutActivity.this);
        private int mGeneralId;

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Kept for onPostExecute, which marks this document as sent.
            mGeneralId = params[0];
            Sync mSync = new Sync(getApplicationContext(), getDataBase());
            // Builds the JSON for the document and sends it; the boolean says whether sending
            // worked.
            return mSync.SendOut(mSync.getProductOutJson(params[0]));
        }

        protected void onPreExecute(){
            // Runs on the UI thread before doInBackground, so the dialog is up for the whole
            // upload.
            dialog.show();
            dialog.setMessage(OutActivity.this.getResources().getString(R.string.mimdinareobs_atvirtva));
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }


            if(success){
                // Statuses change only on success; on failure the document stays saved locally
                // with its status unchanged.
                getDataBase().UpdateGeneralDocsStatus(mGeneralId);
                if(isAutoMoneyIn)
                    getDataBase().UpdateMoneyInGeneralDocsStatus(mGeneralId);
            }else
                Toast.makeText(getApplicationContext(), R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();

            // The activity finishes with RESULT_OK whether or not the upload worked, since the
            // document is already saved.
            Intent output = new Intent();
            setResult(RESULT_OK, output);
            finish();
        }
    }
}
