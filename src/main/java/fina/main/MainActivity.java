/*
 * Builds the app's main menu, where each row is a map holding a "title" string resource id and an
 * "image" drawable id. A click is dispatched on the title id rather than on the row position, so
 * rows can be reordered or dropped without touching the switch. Most entries open another
 * activity. The settings entry first asks for a password, and the sync entry opens a multi-choice
 * dialog whose picks run in order on `OnSyncronizeTask`. `get_Database` copies the app's database
 * file to the public Downloads folder.
 */
package fina.main;

import adapters.MainMenuAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import data.DataBases;

import fina.barcodeprint.BarcodeProductsActivity;
import fina.inventory.InventoryInventoryActivity;
import fina.productout.OrdersActivity;
import fina.productout.OutsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import sync.Sync;

import utils.Utils;

public class MainActivity extends BaseActivity {
	private ListView lvMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Runs before the menu is built, so it precedes any child screen or sync that reads the
		// database.
		new DataBases(this).onInitDataBase();
		lvMain = (ListView) findViewById(R.id.lvMain);

		onFillList();
	}

	private void onFillList() {
		final ArrayList<HashMap<String, Object>> menu = getArrayList();
		MainMenuAdapter adapter = new MainMenuAdapter(this, menu, R.layout.list_main, null, null);
		lvMain.setAdapter(adapter);

		lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Titles without a case leave intent null, and the click then does nothing.
				int title = (Integer) menu.get(position).get("title");
				Intent intent = null;
				switch (title) {
				case R.string.axcerebi:
					intent = new Intent(getApplicationContext(), InventoriesActivity.class);
					break;
				case R.string.reports:
					intent = new Intent(getApplicationContext(), ReportsActivity.class);
					break;
				case R.string.parametrebi:
					final EditText edit = new EditText(getApplicationContext());
					edit.setInputType(InputType.TYPE_CLASS_TEXT);
					edit.setSelection(edit.getText().length());
					edit.setTextColor(Color.BLACK);
					AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.parametrebi).setView(edit).setPositiveButton(R.string.shesvla, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String sPasswordTxt = edit.getText().toString();
							// If no password was ever saved, the default "fina" is expected. The
							// comparison is exact and case-sensitive, and a wrong entry just
							// closes the dialog without opening settings.
							String sPassword = Utils.getSettings(getApplicationContext()).getString("settings_password", "fina");
							if (sPasswordTxt.contentEquals(sPassword)) {
								Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
								startActivity(intent);
							}
							// The keyboard is hidden on both buttons, since it was shown
							// explicitly when the dialog opened.
							Utils.ShowHideKeyboard(false, edit, getApplicationContext());
						}
					}).setNegativeButton(R.string.daxurva, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							Utils.ShowHideKeyboard(false, edit, getApplicationContext());
						}
					}).create();
					alertDialog.show();
					Utils.ShowHideKeyboard(true, edit, getApplicationContext());
					break;
				// Sync runs its own dialog and task instead of setting an intent.
				case R.string.sinqronizacia:
					OnSyncronize();
					break;
				case R.string.inventaris_axcera:
					intent = new Intent(getApplicationContext(), InventoryInventoryActivity.class);
					break;
				case R.string.realizaciebi:
					intent = new Intent(getApplicationContext(), OutsActivity.class);
					break;
				case R.string.shtrixkodebis_amobechdva:
					intent = new Intent(getApplicationContext(), BarcodeProductsActivity.class);
					break;
				case R.string.shekvetebi:
					intent = new Intent(getApplicationContext(), OrdersActivity.class);
					break;
				case R.string.shesyidvebi:
					intent = new Intent(getApplicationContext(), ProductInsActivity.class);
					break;
				case R.string.gadatanebi:
					intent = new Intent(getApplicationContext(), ProductMovesActivity.class);
					break;	
					
				case R.string.mighebuli_tanxebi:					
					intent = new Intent(getApplicationContext(), MoneyInsActivity.class);
					break;			
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
		});
	}

	private void OnSyncronize() {
		final ArrayList<Integer> mSelectedItems = new ArrayList<Integer>();
		// The list records checked indexes in the order the user ticks them; nothing is
		// pre-checked because the checked array is null.
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_syncronize).setTitle(R.string.sinqronizacia).setMultiChoiceItems(R.array.syncronize, null, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if (isChecked) {
					// The contains check keeps an index from being listed twice.
					if (!mSelectedItems.contains(which)) {
						mSelectedItems.add(which);
					}
				} else if (mSelectedItems.contains(which)) {
					// Integer.valueOf forces remove(Object); a plain int would call remove(int)
					// and delete by position instead of by value.
					mSelectedItems.remove(Integer.valueOf(which));
				}
			}
		}).setCancelable(true).setPositiveButton(R.string.shesruleba, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Example: ticking index 2 and then 0 runs the books sync before the customers
				// sync.
				new OnSyncronizeTask().execute(mSelectedItems);
			}
		}).setNegativeButton(R.string.daxurva, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		}).create().show();
	}

	private class OnSyncronizeTask extends AsyncTask<ArrayList<Integer>, Void, Boolean> {
		private ProgressDialog dialog = new ProgressDialog(MainActivity.this);

		@Override
		protected Boolean doInBackground(ArrayList<Integer>... arr) {
			// If nothing was selected, the loop never runs and true is returned, so the success
			// toast still appears.
			boolean result = true;
			Sync sync = new Sync(MainActivity.this, getDataBase());
			for (int p : arr[0]) {
				// Reset on each pass, so an index with no case counts as success.
				result = true;
				switch (p) {
				case 0:
					result = sync.onSyncCustomers();
					break;
				case 1:
					result = sync.onSyncProducts();
					break;
				case 2:
					result = sync.onSyncBooks();
					break;
				case 3:
					result = sync.onSyncCompany();
					break;
				}
				// Stops at the first failed step; later selections are skipped and the failure is
				// reported.
				if (!result) {
					break;
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.gtxovt_daelodot));
			// The progress dialog cannot be dismissed, which keeps the user waiting until the
			// background work ends.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			dialog.dismiss();
			if (success) {
				Toast.makeText(MainActivity.this, R.string.sinqronizacia_shesrulda, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(MainActivity.this, R.string.sinqronizacia_ver_shesrulda, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Row order here is the on-screen order, and only maps passed to data.add are shown.
	 */
	private ArrayList<HashMap<String, Object>> getArrayList() {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map;

		map = new HashMap<String, Object>();
		map.put("title", R.string.axcerebi);
		map.put("image", R.drawable.ic_inventory);
		data.add(map);

		// built but not shown in the menu
		map = new HashMap<String, Object>();
		map.put("title", R.string.inventaris_axcera);
		map.put("image", R.drawable.ic_inventory);

		map = new HashMap<String, Object>();
		map.put("title", R.string.realizaciebi);
		map.put("image", R.drawable.ic_inventory);
		data.add(map);

		map = new HashMap<String, Object>();
		map.put("title", R.string.shekvetebi);
		map.put("image", R.drawable.ic_inventory);
		data.add(map);
		
		map = new HashMap<String, Object>();
		map.put("title", R.string.shesyidvebi);
		map.put("image", R.drawable.ic_inventory);
		data.add(map);
		
		map = new HashMap<String, Object>();
		map.put("title", R.string.gadatanebi);
		map.put("image", R.drawable.ic_inventory);
		data.add(map);
		

		map = new HashMap<String, Object>();
		map.put("title", R.string.mighebuli_tanxebi);
		map.put("image", R.drawable.ic_inventory);
		data.add(map);
		
		

		// built but not shown in the menu
		map = new HashMap<String, Object>();
		map.put("title", R.string.shtrixkodebis_amobechdva);
		map.put("image", R.drawable.ic_inventory);

		map = new HashMap<String, Object>();
		map.put("title", R.string.reports);
		map.put("image", R.drawable.ic_inventory);
		data.add(map);

		map = new HashMap<String, Object>();
		map.put("title", R.string.sinqronizacia);
		map.put("image", R.drawable.ic_syncronize);
		data.add(map);

		map = new HashMap<String, Object>();
		map.put("title", R.string.parametrebi);
		map.put("image", R.drawable.ic_settings);
		data.add(map);

		return data;
	}
	
	/**
	 * Copies the database file byte for byte into the public Downloads folder. Any exception is
	 * printed and swallowed, so the caller gets no sign of success or failure.
	 */
	public void get_Database(){
		try{
	        // A fixed path to the app's private database file fina.db.
	        String currentDBPath = "/data/data/" + "fina.main" + "/databases/fina.db";
	        FileInputStream in = new FileInputStream(new File(currentDBPath));
	        File data = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);	        	        
	        String backupDBPath = "data.dbu";
	        File backupDB = new File(data, backupDBPath);
	        // FileOutputStream overwrites any existing data.dbu.
	        OutputStream out = new FileOutputStream(backupDB);
	        // Transfer bytes from in to out
	        byte[] buf = new byte[2048];
	        int len;
	        // read returns -1 at end of file, which ends the loop; each chunk of up to 2048 bytes
	        // is written with its actual length.
	        while ((len = in.read(buf)) > 0)
	        {
	           out.write(buf, 0, len);
	        }
	        out.close();
	        in.close(); 
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
