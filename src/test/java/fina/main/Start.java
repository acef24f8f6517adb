package fina.main;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way its host does: Robolectric launches MainActivity. It prints what the
 * main screen shows, its menu entries. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv = (ListView) activity.findViewById(R.id.lvMain);
		System.out.println(activity.getTitle());
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			TextView title = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.txt_main_list);
			System.out.println((i + 1) + ". " + title.getText());
		}
	}
}
