package fina.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import fina.productout.OutsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void showsNineEntriesAndOpensTheTappedScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv = (ListView) activity.findViewById(R.id.lvMain);
		assertEquals(9, lv.getAdapter().getCount());

		shadowOf(lv).performItemClick(1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(OutsActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(OutsActivity.class, next).setup();
	}
}
