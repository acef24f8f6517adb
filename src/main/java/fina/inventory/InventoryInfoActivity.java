/*
 * Looks up one inventory item by scanned barcode and shows its details. Pressing Enter in the
 * barcode field clears the five detail views and starts a background task. The task asks Sync for
 * the detail record, then either fills the views or shows a toast and plays an error sound. In
 * both cases the field is emptied and refocused for the next scan. The error sound's MediaPlayer
 * is created on first use and released when the activity is destroyed.
 */
package fina.inventory;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fina.main.BaseActivity;
import fina.main.R;

import models.InventoryBarcodeDetail;

import sync.Sync;

import utils.Utils;

public class InventoryInfoActivity extends BaseActivity {

    private TextView txtName;
    private TextView txtDepartment;
    private TextView txtStaff;
    private TextView txtExplDate;
    private TextView txtCode;

    private EditText editBarcode;
    /**
     * Stays null until the first failed lookup. After that it is reused for every later error and
     * released in onDestroy.
     */
    private MediaPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_info);
        setTitle(R.string.inventaris_informacia);
        txtName=(TextView) findViewById(R.id.txtName);
        txtDepartment=(TextView) findViewById(R.id.txtDepartment);
        txtStaff=(TextView) findViewById(R.id.txtStaff);
        txtExplDate=(TextView) findViewById(R.id.txtExplDate);
        txtCode=(TextView) findViewById(R.id.txtCode);

        editBarcode=(EditText)findViewById(R.id.editBarcode);
        editBarcode.setOnKeyListener(onBarcodeEnter);
        // Starts with an empty, focused barcode field and blank detail views, the same state each
        // lookup returns to.
        setFocus();
        clearData();
    }

    private void onPlayError()
    {
        // Built only once, so repeated errors replay the same player instead of allocating a new
        // one each time.
        if(mPlayer==null)mPlayer=MediaPlayer.create(this, R.raw.barcode_error_2);
        mPlayer.start();
    }

    @Override
    protected void onDestroy()
    {
        if(mPlayer!=null)
        {
            mPlayer.release();
            // Nulling the field means a later onPlayError would create a fresh player rather than
            // start a released one.
            mPlayer=null;
        }
        super.onDestroy();
    }

    private void setFocus()
    {
        // Emptying the field first means the next scan is not appended to the previous barcode.
        editBarcode.setText("");
        editBarcode.requestFocus();
        Utils.HideBarcodeKeyboard(editBarcode, this);
    }

    private void clearData()
    {
        txtName.setText("");
        txtDepartment.setText("");
        txtStaff.setText("");
        txtExplDate.setText("");
        txtCode.setText("");
    }
    private void onBarcodeFind(String barcode)
    {
        // Clearing before the lookup means a failed search never leaves the previous item's
        // details on screen.
        clearData();
        new GetInventoryBarcodeDetailTask().execute(barcode);
    }

    private class GetInventoryBarcodeDetailTask extends AsyncTask<String, Void, InventoryBarcodeDetail> {
        private ProgressDialog dialog = new ProgressDialog(InventoryInfoActivity.this);
        @Override
        protected InventoryBarcodeDetail doInBackground(String... params) {
            // Runs off the UI thread with a new Sync for each lookup. A null result is treated as
            // "not found" in onPostExecute.
            Sync sync=new Sync(InventoryInfoActivity.this,getDataBase());
            return sync.getInventoryBarcodeDetail(params[0]);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.show();
            this.dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
        }

        @Override
        protected void onPostExecute(InventoryBarcodeDetail detail) {
            this.dialog.dismiss();
            // A null detail is the only not-found signal. In that case the views stay blank from
            // clearData, and the user gets a toast and a sound.
            if(detail!=null)
            {
                txtName.setText(detail.Name);
                txtDepartment.setText(detail.Department);
                txtStaff.setText(detail.Staff);
                txtExplDate.setText(detail.ExplDate);
                txtCode.setText(detail.Code);
            }
            else
            {
                Toast.makeText(getApplicationContext(), "შეყვანილი შტრიხკოდით ინვენტარი ვერ მოიძებნა", Toast.LENGTH_SHORT).show();
                onPlayError();
            }
            // Refocuses on success and failure alike, so scanning can continue without touching
            // the screen.
            setFocus();
        }
    }

    View.OnKeyListener onBarcodeEnter=new View.OnKeyListener(){
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            //If the keyevent was not the Enter key then I am not interested in consuming the event.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Trimming means input like " 123 " is looked up as "123". An empty field is still
                // sent to the lookup.
                String barcode=editBarcode.getText().toString().trim();
                onBarcodeFind(barcode);
                // Consuming Enter keeps it out of the EditText. Key-up and other keys return false
                // and are handled normally.
                return true;
            } else {return false;}
        }
    };

}
