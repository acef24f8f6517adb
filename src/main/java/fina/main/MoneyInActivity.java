/*
 * Records one money receipt from a customer. The customer is picked through CustomersActivity
 * (request 1) and the amount through CalculatorActivity (request 2), and their raw values are kept
 * in view tags that survive state save and restore. The save menu item writes a GeneralDocs header
 * and a MoneyIn row in a single transaction. An AsyncTask then uploads that document through Sync;
 * if the upload succeeds and the document's status is updated, the activity finishes with
 * RESULT_OK.
 */
package fina.main;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fina.productout.CustomersActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import sync.Sync;

import utils.Utils;

public class MoneyInActivity extends BaseActivity {

    /**
     * The tags hold the raw values (customer id, bare amount string) that onSave parses, while the
     * text is for display only.
     */
    private TextView txtCustomer,txtAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_in);
        txtCustomer=(TextView)findViewById(R.id.customerName);
        txtAmount=(TextView)findViewById(R.id.txtAmount);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // The tag is read through its string form because it can be a Long (set in onSetCustomer)
        // or an Integer (set after a restore).
        savedInstanceState.putInt("customer",Integer.valueOf(txtCustomer.getTag().toString()));
        savedInstanceState.putString("customer_name",txtCustomer.getText().toString());
        savedInstanceState.putString("amount",txtAmount.getTag().toString());
        savedInstanceState.putString("amount_text",txtAmount.getText().toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        // This is restored as an Integer; onSave reads it through toString, so either boxed type
        // parses the same way.
        txtCustomer.setTag(savedInstanceState.getInt("customer"));
        txtCustomer.setText(savedInstanceState.getString("customer_name"));
        txtAmount.setTag(savedInstanceState.getString("amount"));
        txtAmount.setText(savedInstanceState.getString("amount_text"));
    }

    /**
     * Request code 1 is the one matched in onActivityResult to set the customer.
     */
    public void Customer_Click(View view) {
        Intent intent = new Intent(this,CustomersActivity.class);
        startActivityForResult(intent, 1);
    }

    private void onSetCustomer(long id, String name) {
        txtCustomer.setTag(id);
        txtCustomer.setText(name);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so the current customer and amount are kept.
        if (resultCode == RESULT_OK){
            switch (requestCode){
                case 1:
                    // A result with no id extra gives 0, which onSave rejects with the
                    // airchiet_myidveli toast.
                    onSetCustomer(data.getLongExtra("id",0),data.getStringExtra("name"));
                    break;
                case 2:
                    // The tag keeps the bare value for Double.parseDouble in onSave, and the text
                    // appends the lari label.
                    txtAmount.setTag(data.getStringExtra("value"));
                    txtAmount.setText(data.getStringExtra("value")+" "+getResources().getString(R.string.lari));
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inventorynew, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_inventorynew_save:
                // onSave returns 0 on any validation or insert failure, so an upload only starts
                // for a document that was stored.
                int _id = onSave();
                if (_id > 0)
                    new OnMoneyInSendTask().execute(_id);
                return true;
            default:
                return false;
        }
    }

    /**
     * Passes the current amount so the calculator opens with it; multi_rest 0 and money_in 1 are
     * sent as extras.
     */
    public void MoneyIn_Click(View view) {
        Intent i = new Intent(this,CalculatorActivity.class);
        i.putExtra("value",txtAmount.getTag().toString());
        i.putExtra("multi_rest",0);
        i.putExtra("money_in",1);
        startActivityForResult(i,2);
    }

    private int onSave(){
        // The amount is checked before the customer; a tag of "0" shows the airchiet_tanxa toast
        // and returns before any database work.
        double amount=Double.parseDouble(txtAmount.getTag().toString());
        if (amount==0){
            Toast.makeText(MoneyInActivity.this, R.string.airchiet_tanxa, Toast.LENGTH_SHORT).show();
            return 0;
        }
        int customer_id=Integer.parseInt(txtCustomer.getTag().toString());
        if (customer_id==0){
            Toast.makeText(MoneyInActivity.this, R.string.airchiet_myidveli, Toast.LENGTH_SHORT).show();
            return 0;
        }
        // Ending the transaction without setTransactionSuccessful rolls it back, so a failed
        // MoneyIn insert leaves no GeneralDocs row behind.
        getDataBase().mDataBase.beginTransaction();
        //Insert GeneralDocs
        ContentValues values=new ContentValues();
        values.put("purpose","თანხის მიღება");
        // The local timestamp uses yyyy-MM-dd HH:mm:ss, which the list query splits with strftime
        // into date and time.
        values.put("tdate",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // Cash and staff ids come from settings, and default to "0" when unset.
        values.put("store_id", Utils.getSettings(this).getString("settings_key_cash","0"));
        values.put("staff_id", Utils.getSettings(this).getString("settings_key_staff","0"));
        if (!getDataBase().ExecuteInsertSql("GeneralDocs",values)){
            getDataBase().mDataBase.endTransaction();
            return 0;
        }
        values.clear();
        // The header id is read after the insert, used as MoneyIn.general_id, and returned to the
        // caller.
        int generalID=getDataBase().getUniqueTableID("GeneralDocs");
        //Insert MoneyIn
        values.put("general_id",generalID);
        values.put("customer_id",customer_id);
        values.put("amount",amount);
        values.put("ref_id",0);
        if (!getDataBase().ExecuteInsertSql("MoneyIn",values)){
            getDataBase().mDataBase.endTransaction();
            return 0;
        }
        getDataBase().mDataBase.setTransactionSuccessful();
        getDataBase().mDataBase.endTransaction();
        return generalID;
    }

    private class OnMoneyInSendTask extends AsyncTask<Integer,Void,Boolean> {
        private ProgressDialog dialog=new ProgressDialog(MoneyInActivity.this);
        private int mGeneralId;

        @Override
        protected Boolean doInBackground(Integer... general_ids) {
            // Stored here because onPostExecute receives only the success flag.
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
                // The activity finishes only when both the upload and the status update succeed;
                // RESULT_OK makes MoneyInsActivity reload its list.
                if (getDataBase().UpdateGeneralDocsStatus(mGeneralId)){
                    Intent intent=new Intent();
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
            else {
                Toast.makeText(getApplicationContext(),R.string.atvirtva_ver_shesrulda
                        , Toast.LENGTH_LONG).show();
            }
        }
    }

}
