/*
 * Robolectric tests of the recolor path. They broadcast "red:" URIs to CommandReceiver and check
 * both the call text Display reads back and the recorded preferences. They then compare
 * RecolorProfile's matrices with worked values for the identity, components, saturation, invert,
 * hue and black shift.
 */
package mobi.norvavo.red_pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColourEngineTest {
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = Red.prefs(context);

	@Before
	public void clear() {
		// Deletes the matrix file, so read returns null until a command writes one.
		Display.clear();
	}

	private void send(String command) {
		context.sendBroadcast(new Intent(context, CommandReceiver.class).setData(Uri.parse(command)));
		// Idling the main looper delivers the broadcast; the test then reads at once, without
		// Display.await.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void commandReceiverSetsAndClearsTheMatrix() throws Exception {
		send("red:invert");
		assertEquals(Display.INVERT, Display.read());
		assertEquals("invert", prefs.getString("lastCommand", null));
		assertTrue(prefs.getBoolean("haveMatrix", false));

		send("red:normal");
		// Normal clears the matrix with flag 0 and is the only command that sets haveMatrix to
		// false.
		assertEquals("i32 0", Display.read());
		assertFalse(prefs.getBoolean("haveMatrix", true));

		// An unknown name writes nothing and records nothing, so lastCommand stays at "normal"
		// from the step before.
		Display.clear();
		send("red:bogus");
		assertNull(Display.read());
		assertEquals("normal", prefs.getString("lastCommand", null));
	}

	@Test
	public void matrixRules() {
		RecolorProfile p = new RecolorProfile();
		assertArrayEquals(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, p.getMatrix(false), 1e-6f);

		p.greenComponent = 0;
		p.blueComponent = 0;
		// Zero green and blue components zero their whole rows, which is the red preset's matrix.
		assertArrayEquals(new float[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 }, p.getMatrix(false), 1e-6f);

		p = new RecolorProfile();
		p.saturation = 0;
		// At saturation 0, every row becomes the luminance weights.
		assertArrayEquals(new float[] { .213f, .715f, .072f, 0, .213f, .715f, .072f, 0, .213f, .715f, .072f, 0, 0, 0, 0, 1 },
				p.getMatrix(false), 1e-6f);

		p = new RecolorProfile();
		p.invert = true;
		// Row-major puts invert's offset 1 in column 3 of each row; column-major moves the three
		// offsets to indices 12 to 14.
		assertArrayEquals(new float[] { -1, 0, 0, 1, 0, -1, 0, 1, 0, 0, -1, 1, 0, 0, 0, 1 }, p.getMatrix(false), 1e-6f);
		assertArrayEquals(new float[] { -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 1, 1, 1, 1 }, p.getMatrix(true), 1e-6f);

		// Hue 180 gives rows (-.574, 1.43, .144), (.426, .43, .144), (.426, 1.43, -.856); black
		// shift 1.5 then halves them and adds .5.
		p = new RecolorProfile();
		p.angle = 180;
		p.blackShift = 1.5f;
		assertArrayEquals(new float[] { -.287f, .715f, .072f, .5f, .213f, .215f, .072f, .5f, .213f, .715f, -.428f, .5f, 0, 0, 0, 1 },
				p.getMatrix(false), 1e-5f);
		// In the 4x5 form, the .5 offsets become 127.5 at indices 4, 9 and 14, and the alpha row
		// is 0, 0, 0, 1, 0.
		assertArrayEquals(new float[] { -.287f, .715f, .072f, 0, 127.5f, .213f, .215f, .072f, 0, 127.5f,
				.213f, .715f, -.428f, 0, 127.5f, 0, 0, 0, 1, 0 }, p.getColorMatrix().getArray(), 1e-4f);
	}
}
