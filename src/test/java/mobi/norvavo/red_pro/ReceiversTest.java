/*
 * Tests the broadcast receivers. A plugin fire intent moves to the next command in its bundle's
 * list. Boot completed restores the last command after the boot delay, unless the app is opened
 * first. A package replace restores only when haveMatrix is set.
 */
package mobi.norvavo.red_pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	/**
	 * The action that FireReceiver handles; the bundle extra below uses the same prefix.
	 */
	static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = Red.prefs(context);

	@Before
	public void clear() {
		Display.clear();
	}

	private void send(Intent intent) {
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pluginFireCyclesItsCommands() throws Exception {
		// With lastCommand set to red, the first fire moves on to invert and the second wraps back
		// to red.
		prefs.edit().putString("lastCommand", "red").commit();
		Bundle settings = new Bundle();
		settings.putStringArrayList("commands", new ArrayList<String>(Arrays.asList("red", "invert")));
		Intent fire = new Intent(FIRE).putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", settings);
		send(fire);
		assertEquals(Display.INVERT, Display.read());
		send(fire);
		assertEquals(Display.RED, Display.read());

		Display.clear();
		// An intent sent straight to FireReceiver with any other action must not change the
		// display.
		send(new Intent(fire).setAction("other").setClass(context, FireReceiver.class));
		assertNull(Display.read());
	}

	@Test
	public void bootRestoresAfterDelayUnlessAppOpens() throws Exception {
		prefs.edit().putBoolean("haveMatrix", true).putString("lastCommand", "red")
			.putBoolean("startOnBoot", true).putString("bootDelay", "1").commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(Display.RED, Display.await(Display.RED));

		Display.clear();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Building Red sets appRan, which cancels the pending restore. The test then waits 2 s and
		// expects the display untouched.
		Robolectric.buildActivity(Red.class).setup();
		Thread.sleep(2000);
		assertNull(Display.read());

		// With startOnBoot off, boot resets the recorded state to normal and does not touch the
		// display.
		prefs.edit().putBoolean("startOnBoot", false).commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertFalse(prefs.getBoolean("haveMatrix", true));
		assertEquals("normal", prefs.getString("lastCommand", null));
		assertNull(Display.read());
	}

	@Test
	public void updateRestoresOnlyWithMatrix() throws Exception {
		prefs.edit().putBoolean("haveMatrix", false).putString("lastCommand", "invert").commit();
		send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		// The pause gives any background restore time to write before the test checks that none
		// did.
		Thread.sleep(500);
		assertNull(Display.read());

		prefs.edit().putBoolean("haveMatrix", true).commit();
		send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertEquals(Display.INVERT, Display.await(Display.INVERT));
	}
}
