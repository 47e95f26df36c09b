/*
 * Inflates every layout declared in the generated R.layout class inside a Robolectric activity, so
 * a bad view class or attribute in any layout fails this test.
 */
package com.dalviza.avalable;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.dalviza.avalable.ui.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** Every layout inflates with the app's views (a wrong class or attribute would throw). */
	@Test
	public void everyLayoutInflates() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		// The layout ids are public static int fields, so reflection finds them all and
		// getInt(null) reads each one without an instance.
		for (Field layout : R.layout.class.getFields()) {
			FrameLayout parent = new FrameLayout(activity);
			try {
				assertNotNull(inflater.inflate(layout.getInt(null), parent, false));
			} catch (RuntimeException e) {
				// The layout's field name is wrapped into the error so the failing layout is
				// named.
				throw new AssertionError("layout " + layout.getName(), e);
			}
		}
	}
}
