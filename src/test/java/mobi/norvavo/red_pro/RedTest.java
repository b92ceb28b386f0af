/*
 * Drives Red and Custom through Robolectric. It checks that grid buttons run commands and that a
 * long press opens the editor with the right request code. It checks that a saved profile reads
 * back under a locale with non-ASCII digits. It checks the editor's minimum red component, its
 * reset values, and that cancelling restores the previous colors.
 */
package mobi.norvavo.red_pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RedTest {
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = Red.prefs(context);

	@Before
	public void clear() {
		Display.clear();
	}

	private static ViewGroup grid(Red red) {
		// setContentView(grid) makes the grid the only child of the content frame.
		return (ViewGroup)((ViewGroup)red.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Moves a bar as a user's drag does. */
	private static void drag(Activity activity, int id, int progress) {
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, activity.findViewById(id), "setProgressInternal",
				ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, false));
	}

	private static int progress(Activity activity, int id) {
		return ((SeekBar)activity.findViewById(id)).getProgress();
	}

	private static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private Custom custom(Intent intent) {
		return Robolectric.buildActivity(Custom.class, intent).setup().get();
	}

	@Test
	public void mainScreenRunsCommandsAndOpensEditor() throws Exception {
		Red red = Robolectric.buildActivity(Red.class).setup().get();
		ViewGroup grid = grid(red);
		// Six buttons means the full edition is showing every command.
		assertEquals(6, grid.getChildCount());

		// Index 1 is red; clicks run in the background, hence await.
		grid.getChildAt(1).performClick();
		assertEquals(Display.RED, Display.await(Display.RED));

		// Index 4 is custom0, so both the request code and the extra are 0.
		grid.getChildAt(4).performLongClick();
		IntentForResult started = shadowOf(red).getNextStartedActivityForResult();
		assertEquals(Custom.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(0, started.requestCode);
		assertEquals(0, started.intent.getIntExtra("requestCode", -1));
	}

	@Test
	public void editorSavesProfile() {
		prefs.edit().putBoolean("haveMatrix", false).commit();
		Locale locale = Locale.getDefault();
		// A locale whose digits are not ASCII must still read back what was saved.
		Locale.setDefault(Locale.forLanguageTag("ar-u-nu-arab"));
		try {
			Intent intent = new Intent(context, Custom.class).putExtra("requestCode", 0);
			Custom custom = custom(intent);
			// Dragging the red bar to 100 and saving should store customR0 as 100 and finish with
			// RESULT_OK.
			drag(custom, R.id.red_component, 100);
			shadowOf(custom).clickMenuItem(R.id.save);

			assertEquals(100, prefs.getInt("customR0", 0));
			assertTrue(custom.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(custom).getResultCode());
			// A second editor started from the same intent must read back the saved value.
			assertEquals(100, progress(custom(intent), R.id.red_component));
		} finally {
			// Restoring the default locale keeps the Arabic digits from reaching other tests.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void editorRules() throws Exception {
		// haveMatrix with lastCommand red sets up the cancel path, which should bring red back.
		prefs.edit().putBoolean("haveMatrix", true).putString("lastCommand", "red").commit();
		Red red = Robolectric.buildActivity(Red.class).setup().get();
		grid(red).getChildAt(5).performLongClick();
		IntentForResult started = shadowOf(red).getNextStartedActivityForResult();
		Custom custom = custom(started.intent);
		// Opening the editor clears the display to normal colors, which is why RESTORE is needed
		// on cancel.
		assertEquals("i32 0", Display.await("i32 0"));

		drag(custom, R.id.green_component, 0);
		drag(custom, R.id.blue_component, 0);
		drag(custom, R.id.red_component, 10);
		// Dragging red below the minimum leaves the bar at MIN_COMPONENT, and the label shows that
		// clamped value.
		assertEquals(Custom.MIN_COMPONENT, progress(custom, R.id.red_component));
		assertEquals("Red: 70", text(custom, R.id.red_label));

		drag(custom, R.id.saturation, 150);
		drag(custom, R.id.hue_angle, 90);
		// Reset returns the bars to their defaults. Bar positions are offset from the values
		// shown, so hue progress 180 reads 0°.
		shadowOf(custom).clickMenuItem(R.id.reset);
		assertEquals(255, progress(custom, R.id.green_component));
		assertEquals(100, progress(custom, R.id.saturation));
		assertEquals(180, progress(custom, R.id.hue_angle));
		assertEquals("Green: 255", text(custom, R.id.green_label));
		assertEquals("Saturation: 0.00", text(custom, R.id.sat_label));
		assertEquals("Hue: 0\u00b0", text(custom, R.id.hue_label));

		// Up cancels the editor. Handing the cancel result to Red runs RESTORE because haveMatrix
		// is set.
		shadowOf(custom).clickMenuItem(android.R.id.home);
		assertTrue(custom.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(custom).getResultCode());
		shadowOf(red).receiveResult(started.intent, shadowOf(custom).getResultCode(), shadowOf(custom).getResultIntent());
		assertEquals(Display.RED, Display.await(Display.RED));
	}
}
