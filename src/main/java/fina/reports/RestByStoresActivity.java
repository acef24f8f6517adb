/*
 * Looks up a barcode entered in a text field and shows how much of its product is in stock in each
 * store. Pressing Enter resolves the barcode to a product id and shows the product name. It then
 * starts OnGetRestsTask with that id and the _id of the store chosen in the spinner. The task
 * fetches the rests through Sync in the background and fills the list with one row per store. An
 * unknown barcode clears the title, plays an error sound and shows a toast. The spinner's cursor
 * and the media player are released in onDestroy.
 */
package fina.reports;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fina.main.BaseActivity;
import fina.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import models.ProductRestByStore;

import sync.Sync;

public class RestByStoresActivity extends BaseActivity {

    private Spinner         spinnerStore;
    private TextView        productTitle;
    private ListView        lv;
    private EditText        editBarcode;
    private SimpleAdapter   _restAdapter;
    private MediaPlayer     mPlayer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rest_by_stores);

        editBarcode 	= (EditText)findViewById(R.id.editTextBarcode);
        lv              = (ListView)findViewById(R.id.lv);
        spinnerStore    = (Spinner)findViewById(R.id.spinnerStore);
        productTitle    = (TextView)findViewById(R.id.txtProductTitle);


        // A fixed first row with _id 0 is added ahead of the Stores rows and sorts before any
        // store whose _id is positive. Choosing it passes 0 to the task as the store id.
        SimpleCursorAdapter _storeAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,
                getDataBase().getCursor("SELECT 0 AS _id, 'ყველა საწყობი' AS name UNION ALL SELECT _id,name FROM Stores ORDER BY _id"),
                new String[] {"name"}, new int[] {android.R.id.text1}, Integer.MIN_VALUE);

        _storeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerStore.setAdapter(_storeAdapter);

        editBarcode.setOnKeyListener(onBarcodeEnter);
    }




    View.OnKeyListener onBarcodeEnter = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // Only the key-down of Enter is handled, so the matching key-up does not run the
            // lookup a second time. Other keys return false and reach the field normally.
            if((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
            {
                String strBarcode = editBarcode.getText().toString().trim();
                // escape quotes so the barcode stays a single SQL literal
                int iProduct      = getDataBase().getIntegerValue("SELECT product_id FROM ProductsBarcodes WHERE barcode='" + strBarcode.replace("'", "''") + "' LIMIT 1", null);

                // A result of 0 or less counts as not found, so only a positive product id leads
                // to a lookup.
                if(iProduct > 0)
                {
                    String strProductName = getDataBase().getStringValue("SELECT name FROM Products WHERE _id=" + iProduct + " LIMIT 1", null);

                    productTitle.setText(strProductName);
                    // getSelectedItemId gives the _id of the chosen spinner row, cast to int for
                    // the Integer varargs.
                    new OnGetRestsTask().execute(iProduct, (int)spinnerStore.getSelectedItemId());
                }
                else
                {
                    productTitle.setText("");
                    onPlayError();
                    Toast.makeText(getApplicationContext(), R.string.axnishnuli_shtrixkodit_saqoneli_ver_moidzebna, Toast.LENGTH_SHORT).show();
                }

                // The field is cleared in both branches so the next scan starts empty.
                editBarcode.setText("");
                return true;
            }

            return false;
        }
    };


	/**
	 * The player is created on the first error and reused for later errors until onDestroy
	 * releases it.
	 */
	private void onPlayError()
	{
		if(mPlayer == null)
        {
            mPlayer = MediaPlayer.create(this, R.raw.barcode_error_2);
        }

        mPlayer.start();
	}

    @Override
    protected void onDestroy()
    {
        if(mPlayer != null)
        {
            mPlayer.release();
            mPlayer = null;
        }
        ((SimpleCursorAdapter) spinnerStore.getAdapter()).getCursor().close();
        super.onDestroy();
    }



    /**
     * ids[0] is the product id and ids[1] the store id, in the order execute passes them. A null
     * list from Sync shows a toast. Otherwise each rest becomes a map keyed by store_name and
     * rest, and a new SimpleAdapter replaces the list's adapter, so the list shows only the last
     * barcode's rests.
     */
    private class OnGetRestsTask extends AsyncTask<Integer, Void, List<ProductRestByStore>>
    {
        private ProgressDialog dialog 		= new ProgressDialog(RestByStoresActivity.this);

        @Override
        protected List<ProductRestByStore> doInBackground(Integer... ids)
        {
            return new Sync(RestByStoresActivity.this, getDataBase()).getProductsRestByStores(ids[0], ids[1]);
        }


        @Override
        protected void onPreExecute()
        {
            dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(List<ProductRestByStore> res)
        {
            dialog.dismiss();

            if(res == null)
            {
                Toast.makeText(RestByStoresActivity.this, R.string.nashtebi_ver_chamoitvirta, Toast.LENGTH_LONG).show();
            }
            else
            {
                HashMap<String, Object> map      = null;
                ArrayList<HashMap<String, Object>> _arrayList = new ArrayList<HashMap<String, Object>>();

                for(ProductRestByStore rest : res)
                {
                    map = new HashMap<String, Object>();
                    map.put("store_name", rest.StoreName);
                    map.put("rest", rest.Rest);

                    _arrayList.add(map);
                }


                _restAdapter = new SimpleAdapter(RestByStoresActivity.this, _arrayList, R.layout.list_rest_by_barcodes,
                                                new String[] {"store_name", "rest"},
                                                new int[] {R.id.txtRestBarcodeName, R.id.txtRestBarcodeRest});

                lv.setAdapter(_restAdapter);
            }
        }
    }
}
