/*
 * Checks that the Options screen builds its summaries and titles from preferences. It also checks
 * that setNotification makes one button per chosen command, in slot order, that clicking one runs
 * its command, and that choosing no commands cancels the notification.
 */
package mobi.norvavo.red_pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = Red.prefs(context);

	@Test
	public void optionsShowChoicesAndDropProMarker() {
		// The preference is stored before the activity is built, so its summary shows the
		// command's friendly name. An unset slot shows "(none)".
		prefs.edit().putString("notifyButton0", "red").commit();
		Options options = Robolectric.buildActivity(Options.class).setup().get();
		assertEquals("Red", options.findPreference("notifyButton0").getSummary());
		assertEquals("(none)", options.findPreference("notifyButton1").getSummary());
		// No column count is stored, so this is the summary shown for the default value.
		assertEquals("4", options.findPreference("portraitCols").getSummary());
		assertEquals("Restore colors on boot", options.findPreference("startOnBoot").getTitle());
	}

	@Test
	public void notificationButtonsRunCommands() throws Exception {
		Display.clear();
		prefs.edit().putString("notifyButton0", "red").putString("notifyButton2", "invert").commit();
		Red.setNotification(context);
		ShadowNotificationManager nm = shadowOf((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
		// Applying the content view into a FrameLayout gives the real button views. Slots 0 and 2
		// make two buttons, and the empty slot 1 is skipped.
		ViewGroup buttons = (ViewGroup)nm.getNotification(1).contentView.apply(context, new FrameLayout(context));
		assertEquals(2, buttons.getChildCount());
		assertEquals("Red", ((TextView)buttons.getChildAt(0)).getText().toString());
		assertEquals("Invert", ((TextView)buttons.getChildAt(1)).getText().toString());

		// The click fires the red command's pending intent; idling delivers it to CommandReceiver.
		buttons.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Display.RED, Display.read());

		// "(none)" matches no command, so setNotification cancels notification 1.
		prefs.edit().putString("notifyButton0", "(none)").putString("notifyButton2", "(none)").commit();
		Red.setNotification(context);
		assertNull(nm.getNotification(1));
	}
}
