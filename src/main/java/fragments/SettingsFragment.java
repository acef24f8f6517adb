/*
 * Builds the settings screen from an XML resource and fills four list preferences with the rows of
 * the Staffs, Stores and Cashes tables, showing each name and storing its _id. A DataHelper is
 * created in onCreate before the fill methods run, and closed in onDestroy. The server-address
 * listener reads that helper only when clicked, to edit three stored parameters in a dialog. The
 * program-update preference runs a background download that writes a package file to external
 * storage, shows its percentage in a progress dialog, and on success hands the file to the system
 * installer.
 */
package fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import data.DataFuncs;
import data.DataHelper;

import fina.main.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import utils.Utils;

public class SettingsFragment extends PreferenceFragment {

	/**
	 * All three store-related lists and the staff list are filled once in onCreate and are not
	 * refreshed while the fragment lives.
	 */
	private ListPreference storeCategory, inStoreCategory, cashCategory,
			staffCategory;
	private Preference mServerAddress;
	private Preference mProgramUpdate;
	private DataHelper dbHelper;

	/**
	 * Shows a dialog that edits the servicePort, serviceAddr and companyCode parameters; dbHelper
	 * must already be open, which onCreate guarantees because clicks only arrive after it
	 * finishes.
	 */
	Preference.OnPreferenceClickListener serverAddressClick = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			LayoutInflater li = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With attachToRoot set to true, inflate returns the activity container rather than
			// the inflated layout, so the field lookups below search that container.
			View promptsView = li.inflate(R.layout.dialog_server_address,
					(ViewGroup) getActivity().findViewById(
							R.id.linearLayoutSettingsServer), true);

			final DataFuncs mData = new DataFuncs(dbHelper.m_DataBase);
			
			final EditText editServAddr = (EditText) promptsView
					.findViewById(R.id.txtSettServerName);
			final EditText editServPort = (EditText) promptsView
					.findViewById(R.id.txtSettServerPort);
			final EditText editServUnique = (EditText) promptsView
					.findViewById(R.id.txtSettServerUnique);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.serveris_misamarti)
					.setView(promptsView)
					.setPositiveButton(getResources().getString(R.string.shenaxva),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Values are written only on the positive button; the negative
									// button dismisses and leaves the stored parameters unchanged.
									mData.setParamValue("servicePort", editServPort.getText().toString());
									mData.setParamValue("serviceAddr", editServAddr.getText().toString());
									mData.setParamValue("companyCode", editServUnique.getText().toString());
								}
							})
					.setNegativeButton(getResources().getString(R.string.daxurva),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			final AlertDialog servDialog = builder.create();
			servDialog.show();
			
			// The fields are filled with the current stored values each time the dialog opens, so
			// it always starts from what was last saved.
			editServPort.setText(mData.getParamValue("servicePort"));
			editServAddr.setText(mData.getParamValue("serviceAddr"));
			editServUnique.setText(mData.getParamValue("companyCode"));
			
			// Returning false tells the framework the click was not consumed, so the preference's
			// default click handling still runs.
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keys used below must exist in this XML resource or findPreference returns null and the
		// casts and listener calls fail.
		addPreferencesFromResource(R.xml.settings);

		inStoreCategory = (ListPreference) findPreference("settings_key_in_store");
		storeCategory = (ListPreference) findPreference("settings_key_store");
		staffCategory = (ListPreference) findPreference("settings_key_staff");
		cashCategory = (ListPreference) findPreference("settings_key_cash");
		mProgramUpdate = findPreference("program_update");

		mServerAddress = findPreference("server_address_key");
		mServerAddress.setOnPreferenceClickListener(serverAddressClick);
		mProgramUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				DownloadFina df = new DownloadFina();
				df.execute("http://updates.example/downloads/inventory.apk");
				return false;
			}
		});

		// The helper is created after the listeners are attached but before the fill methods,
		// which read dbHelper.m_DataBase directly.
		dbHelper = new DataHelper(getActivity());
		dbHelper.CreateDatabase();
		onFillStaff();
		onFillStore();
		onFillCashes();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dbHelper != null)
			dbHelper.close();
	}

	/**
	 * Loads every staff row into the staff list: names become the visible entries and _id values
	 * the stored values, at matching indexes.
	 */
	private void onFillStaff() {
		// Starting with empty arrays means a table with no rows gives the preference empty lists
		// instead of null.
		String[] arrayEntries = new String[] {}, arrayValues = new String[] {};
		int counter = 0;
		DataFuncs mData = new DataFuncs(dbHelper.m_DataBase);
		Cursor tmpCursor = mData
				.getCursor("SELECT _id,name FROM Staffs");
		if (tmpCursor.moveToFirst()) {
			// Arrays are sized from the row count, so with three rows counter runs 0, 1, 2 and
			// each index pairs a name with its _id.
			arrayEntries = new String[tmpCursor.getCount()];
			arrayValues = new String[tmpCursor.getCount()];
			do {
				arrayEntries[counter] = tmpCursor.getString(tmpCursor
						.getColumnIndex("name"));
				arrayValues[counter] = tmpCursor.getString(tmpCursor
						.getColumnIndex("_id"));
				++counter;

			} while (tmpCursor.moveToNext());
		}
		// The cursor is closed before the arrays are handed on; the strings were already copied
		// out of it.
		tmpCursor.close();
		staffCategory.setEntries(arrayEntries);
		staffCategory.setEntryValues(arrayValues);
		return;
	}

	/**
	 * Same pattern as onFillStaff, reading the Cashes table into the cash list.
	 */
	private void onFillCashes() {
		String[] arrayEntries = new String[] {}, arrayValues = new String[] {};
		int counter = 0;
		DataFuncs mData = new DataFuncs(dbHelper.m_DataBase);
		Cursor tmpCursor = mData.getCursor("SELECT _id,name FROM Cashes");
		if (tmpCursor.moveToFirst()) {
			arrayEntries = new String[tmpCursor.getCount()];
			arrayValues = new String[tmpCursor.getCount()];
			do {
				arrayEntries[counter] = tmpCursor.getString(tmpCursor
						.getColumnIndex("name"));
				arrayValues[counter] = tmpCursor.getString(tmpCursor
						.getColumnIndex("_id"));
				++counter;

			} while (tmpCursor.moveToNext());
		}
		tmpCursor.close();
		cashCategory.setEntries(arrayEntries);
		cashCategory.setEntryValues(arrayValues);
		return;
	}

	/**
	 * Reads the Stores table once and gives the same entry and value arrays to both store-related
	 * lists, so they always offer the same choices.
	 */
	private void onFillStore() {
		String[] arrayEntries = new String[] {}, arrayValues = new String[] {};
		int counter = 0;
		DataFuncs mData = new DataFuncs(dbHelper.m_DataBase);
		Cursor tmpCursor = mData.getCursor("SELECT _id,name FROM Stores");
		if (tmpCursor.moveToFirst()) {
			arrayEntries = new String[tmpCursor.getCount()];
			arrayValues = new String[tmpCursor.getCount()];
			do {
				arrayEntries[counter] = tmpCursor.getString(tmpCursor
						.getColumnIndex("name"));
				arrayValues[counter] = tmpCursor.getString(tmpCursor
						.getColumnIndex("_id"));
				++counter;

			} while (tmpCursor.moveToNext());
		}
		tmpCursor.close();
		storeCategory.setEntries(arrayEntries);
		storeCategory.setEntryValues(arrayValues);
		inStoreCategory.setEntries(arrayEntries);
		inStoreCategory.setEntryValues(arrayValues);
		return;
	}

	/**
	 * Downloads the package file in the background; the boolean result is true only when every
	 * byte was read and written without an exception.
	 */
	private class DownloadFina extends AsyncTask<String, Integer, Boolean> {

		private ProgressDialog dlg = new ProgressDialog(getActivity());

		@Override
		protected Boolean doInBackground(String... params) {
			try {	
				OutputStream output = null;
			    InputStream input = null;

			    long total = 0;
				URL url = new URL(params[0]);
				URLConnection con = url.openConnection();
				// The MIME type is derived from a fixed path rather than from params[0], so it
				// matches the requested file only while the two are the same.
				String mimetype = Utils.getMimeType("http://updates.example/downloads/inventory.apk");
				con.setRequestProperty("content-type", mimetype);
				con.connect();
				// The length comes from this connection, while the bytes are read through
				// url.openStream below.
				int fileLength = con.getContentLength();

				// download the file
				input = new BufferedInputStream(url.openStream(), 8192);
				// The target path here must match the file that onPostExecute passes to the
				// installer.
				output = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FINA/inventory.apk");

			    try {
			        byte data[] = new byte[1024];
			        int count;
			        while ((count = input.read(data)) != -1) {
			            total += count;
			            // publishing the progress....
			            publishProgress((int) (total * 100 / fileLength));
			            output.write(data, 0, count);
			        }
			    } catch (Exception e) {
			    	e.printStackTrace();
			    	// a cut-off package is not handed to the installer
			    	return false;
				} finally {
					// The finally block flushes and closes both streams on success and on the
					// failure path alike.
					output.flush();
					output.close();
					input.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg.setMessage(getResources().getString(
					R.string.programis_ganaxleba));
			dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
			dlg.setCancelable(false);
			dlg.show();
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			// Each published value is a percentage from 0 to 100, which matches the default
			// maximum of the horizontal progress bar.
			dlg.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dlg.dismiss();
			// Only a completed download opens the installer, using the package-archive MIME type
			// on the same directory and file name that was written.
			if(result) {
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FINA", "inventory.apk")), "application/vnd.android.package-archive");
	            startActivity(intent);
	        }
		}
	}
}
