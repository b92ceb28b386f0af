/*
 * Creates a home-screen widget and opens WidgetConfigure for its id. The tests tick command
 * checkboxes by label and press OK, then check the per-widget preferences and that the widget's
 * button shows and runs the command after the last one. They also check that deleting the widget
 * removes its keys and that OK with nothing ticked shows a toast.
 */
package mobi.norvavo.red_pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = Red.prefs(context);
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
	int id;
	WidgetConfigure configure;

	@Before
	public void configure() {
		Display.clear();
		// Each test gets a fresh widget id, passed to the configure activity under
		// EXTRA_APPWIDGET_ID.
		id = widgets.createWidget(Widget.class, R.layout.widget);
		configure = Robolectric.buildActivity(WidgetConfigure.class,
				new Intent(context, WidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
	}

	private void check(String label) {
		// Checkboxes are matched by their text, which is the command's friendly name.
		ViewGroup area = (ViewGroup)configure.findViewById(R.id.check_area);
		for (int i = 0 ; i < area.getChildCount() ; i++) {
			CheckBox box = (CheckBox)area.getChildAt(i);
			if (box.getText().toString().equals(label))
				box.setChecked(true);
		}
	}

	private void ok() {
		View area = configure.findViewById(R.id.check_area);
		((ViewGroup)area.getParent()).getChildAt(1).performClick();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void configuredWidgetRunsNextCommand() throws Exception {
		check("Red");
		check("Invert");
		ok();
		assertTrue(prefs.getBoolean("widget" + id + "_red", false));
		assertTrue(prefs.getBoolean("widget" + id + "_invert", false));
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

		// Running red records it as the last command. The widget update then shows the next
		// enabled command after red, which is Invert.
		context.sendBroadcast(new Intent(context, CommandReceiver.class).setData(Uri.parse("red:red")));
		idle();
		Button button = (Button)widgets.getViewFor(id);
		assertEquals("Invert", button.getText().toString());
		// Clicking the widget button fires the invert command's pending intent.
		button.performClick();
		idle();
		assertEquals(Display.INVERT, Display.read());

		// This broadcast has no IDS extra, so the base class handles it and calls onDeleted, which
		// removes the widget's keys.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, Widget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		idle();
		assertFalse(prefs.contains("widget" + id + "_red"));
		assertFalse(prefs.contains("widget" + id + "_invert"));
	}

	@Test
	public void okWithoutCommandsAsksForOne() {
		// Pressing OK with nothing checked must show the toast and leave the activity open.
		ok();
		assertEquals("Select at least one command", ShadowToast.getTextOfLatestToast());
		assertFalse(configure.isFinishing());
	}
}
