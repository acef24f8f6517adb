/*
 * Shows the stored databases as a list of names and lets the user rename, delete or add one. The
 * `array` list of maps, each with "name", "file" and "version" keys, is the single model. It comes
 * from `DataBases.getDataBases()` and the `SimpleAdapter` reads the same list object. Every change
 * first goes through `DataBases`. Only when that reports success is `array` changed in place and
 * the adapter notified, so the screen and the storage stay in step.
 */
package fina.main;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import data.DataBases;

import java.util.ArrayList;
import java.util.HashMap;

public class DataBaseAddActivity extends ListActivity {
	/**
	 * Reads and writes the database registry; the activity never touches the files directly.
	 */
	private DataBases dBases;
	/**
	 * Backing list of the adapter; it must be mutated in place, because assigning a new list would
	 * detach it from the adapter built in fillList.
	 */
	private ArrayList<HashMap<String, String>> array;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setTitle(getResources().getString(R.string.maxaziebi));
		dBases = new DataBases(this);

		// Must be loaded before fillList, since the adapter is bound to this exact list instance.
		array = dBases.getDataBases();
		fillList();
	}

	public void fillList() {
		// Only the "name" key is displayed; "file" stays hidden and is used as the identity for
		// update and delete calls.
		SimpleAdapter adapter = new SimpleAdapter(this, array, android.R.layout.simple_list_item_1, new String[] { "name" }, new int[] { android.R.id.text1 });
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true).setItems(R.array.databaseadd_menu, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cases follow the entry order of R.array.databaseadd_menu: 0 rename, 1 delete, 2
				// close; reordering that array changes which action runs.
				switch (which) {
				case 0:
					editDataBase(position);
					break;
				case 1:
					// With a single entry left, choosing delete does nothing, so the list can
					// never become empty through this screen.
					if (array.size() > 1) {
						delDataBase(position);
					}
					break;
				case 2:
					dialog.dismiss();
					break;
				}
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.databaseadd, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_odatabase_add:
			addDataBase();
			return true;
		default:
			return false;
		}
	}

	private void delDataBase(int position) {
		// The row is removed from the list only if the registry delete succeeded; on failure the
		// row stays visible.
		boolean result = dBases.onDeleteDatabase(array.get(position).get("file"));
		if (result) {
			array.remove(position);
			SimpleAdapter adapter = ((SimpleAdapter) getListAdapter());
			adapter.notifyDataSetChanged();
		}
	}

	private void editDataBase(final int pos) {
		final EditText eText = new EditText(this);
		eText.setFocusable(true);
		eText.setText(array.get(pos).get("name"));
		eText.requestFocus();

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(getResources().getString(R.string.maxaziis_damateba));
		alertBuilder.setView(eText);
		alertBuilder.setPositiveButton(getResources().getString(R.string.shenaxva), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String txtName = eText.getText().toString();
				// An empty name is ignored and the dialog simply closes with nothing changed.
				if (!txtName.isEmpty()) {
					String dbFile = array.get(pos).get("file");
					// The rename is keyed by the "file" value, so the file identity is unchanged
					// and only the display name is replaced.
					boolean result = dBases.onUpdateDataBaseName(dbFile, eText.getText().toString());
					if (result) {
						array.get(pos).put("name", eText.getText().toString());
						SimpleAdapter adapter = ((SimpleAdapter) getListAdapter());
						adapter.notifyDataSetChanged();
					}
				}
				return;
			}
		});
		alertBuilder.setNegativeButton(getResources().getString(R.string.daxurva), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertBuilder.create().show();
	}

	private void addDataBase() {
		final EditText eText = new EditText(this);
		eText.setFocusable(true);
		eText.requestFocus();
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(getResources().getString(R.string.maxaziis_damateba));
		alertBuilder.setView(eText);
		alertBuilder.setPositiveButton(getResources().getString(R.string.shenaxva), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String txtName = eText.getText().toString();
				if (!txtName.isEmpty()) {
					// An empty returned file name is treated as failure, and no row is added.
					String dbFile = dBases.onAddDataBase(eText.getText().toString());
					if (!dbFile.isEmpty()) {
						HashMap<String, String> table = new HashMap<String, String>();
						table.put("file", dbFile);
						table.put("name", eText.getText().toString());
						// The new row's version is set locally to "1" instead of being read back
						// from the registry.
						table.put("version", "1");
						array.add(table);
						SimpleAdapter adapter = ((SimpleAdapter) getListAdapter());
						adapter.notifyDataSetChanged();
					}
				}
				return;
			}
		});
		alertBuilder.setNegativeButton(getResources().getString(R.string.daxurva), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertBuilder.create().show();
	}
}
