package fina.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import data.DataBases;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DataBaseAddActivityTest {

	private DataBaseAddActivity activity;
	private ListView lv;

	/** The start makes the databases list; then the settings' databases entry opens the screen. */
	private void open() {
		Robolectric.buildActivity(MainActivity.class).setup();
		activity = Robolectric.buildActivity(DataBaseAddActivity.class).setup().get();
		lv = activity.getListView();
	}

	private static void confirm(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServiceFixture.idle();
	}

	/** Taps a row and picks 0 rename, 1 delete from its menu. */
	private void rowMenu(int row, int which) {
		shadowOf(lv).performItemClick(row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		ServiceFixture.idle();
	}

	private String row(int position, String key) {
		return ((Map<?, ?>) lv.getItemAtPosition(position)).get(key).toString();
	}

	private ArrayList<HashMap<String, String>> stored() {
		return new DataBases(activity).getDataBases();
	}

	@Test
	public void listsAddsRenamesAndDeletesBases() {
		open();
		assertEquals(1, lv.getCount());
		assertEquals("fina.db", row(0, "file"));
		assertEquals(activity.getString(R.string.dziritadi_magazia), row(0, "name"));

		shadowOf(activity).clickMenuItem(R.id.action_odatabase_add);
		confirm("მეორე");
		assertEquals(2, lv.getCount());
		assertEquals("fina_2.db", row(1, "file"));
		assertEquals("fina_2.db", stored().get(1).get("file"));

		rowMenu(1, 0);
		confirm("ვაკე");
		assertEquals("ვაკე", row(1, "name"));
		assertEquals("ვაკე", stored().get(1).get("name"));

		rowMenu(1, 1);
		assertEquals(1, lv.getCount());
		assertEquals(1, stored().size());
	}

	@Test
	public void emptyNameIsIgnoredAndTheLastBaseIsKept() {
		open();
		String name = row(0, "name");
		rowMenu(0, 0);
		confirm("");
		assertEquals(name, row(0, "name"));
		assertEquals(name, stored().get(0).get("name"));

		rowMenu(0, 1);
		assertEquals(1, lv.getCount());
		assertEquals(1, stored().size());
	}
}
