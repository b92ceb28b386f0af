/*
 * Turns a few user settings (component levels, hue angle, saturation, black and white shift,
 * invert) into one affine color matrix. setFromPrefs loads the fields, and getMatrix and
 * getColorMatrix both call compute and then only reshape its 4x4 result. compute multiplies each
 * new stage on the left of the running product, so stages apply in the order they are built.
 * getMatrix flattens the result to 16 floats for the display, and getColorMatrix gives Android's
 * 4x5 layout for previews.
 */
package mobi.norvavo.red_pro;

import android.content.SharedPreferences;
import android.graphics.ColorMatrix;

/**
 * A recolor profile and the 4x4 color matrix it gives, acting on (r, g, b, 1) with colors 0..1.
 * The defaults give the identity.
 */
public class RecolorProfile {
	/**
	 * Each component is a factor out of 255 in compute: 255 leaves that channel as it is, and 0
	 * removes it.
	 */
	int redComponent = 255;
	int greenComponent = 255;
	int blueComponent = 255;
	/** Degrees, -180..180. */
	int angle = 0;
	float saturation = 1;
	/**
	 * In compute, lo = blackShift - 1 and hi = whiteShift, and each color maps to c * (hi - lo) +
	 * lo. The defaults of 1 and 1 give lo 0 and hi 1, which is the identity; blackShift 1.5 gives
	 * lo .5, so c maps to .5 + .5c.
	 */
	float blackShift = 1;
	float whiteShift = 1;
	boolean invert = false;

	/**
	 * Reads each field from prefix + key + suffix, the keys Custom.saveOptions writes.
	 */
	public void setFromPrefs(SharedPreferences prefs, String prefix, String suffix) {
		// Missing keys fall back to the same values as the field initialisers, so a profile that
		// was never saved gives the identity.
		redComponent = prefs.getInt(prefix + Custom.PREF_CUSTOM_R + suffix, 255);
		greenComponent = prefs.getInt(prefix + Custom.PREF_CUSTOM_G + suffix, 255);
		blueComponent = prefs.getInt(prefix + Custom.PREF_CUSTOM_B + suffix, 255);
		angle = prefs.getInt(prefix + Custom.PREF_CUSTOM_ANGLE + suffix, 0);
		saturation = prefs.getFloat(prefix + Custom.PREF_CUSTOM_SAT + suffix, 1);
		blackShift = prefs.getFloat(prefix + Custom.PREF_CUSTOM_BLACK_SHIFT + suffix, 1);
		whiteShift = prefs.getFloat(prefix + Custom.PREF_CUSTOM_WHITE_SHIFT + suffix, 1);
		invert = prefs.getBoolean(prefix + Custom.PREF_CUSTOM_INVERT + suffix, false);
	}

	/**
	 * The matrix's 16 floats, column by column when columnMajor is set (the order SurfaceFlinger
	 * reads), else row by row.
	 */
	public float[] getMatrix(boolean columnMajor) {
		double[][] m = compute();
		float[] out = new float[16];
		for (int row = 0 ; row < 4 ; row++)
			for (int col = 0 ; col < 4 ; col++)
				out[columnMajor ? col * 4 + row : row * 4 + col] = (float)m[row][col];
		return out;
	}

	/**
	 * The same transform as a 4x5 ColorMatrix for a preview: offsets times 255, alpha kept.
	 */
	public ColorMatrix getColorMatrix() {
		double[][] m = compute();
		float[] cm = new float[20];
		for (int row = 0 ; row < 3 ; row++) {
			for (int col = 0 ; col < 3 ; col++)
				cm[row * 5 + col] = (float)m[row][col];
			// The fourth column holds the offset in 0..1 units, while ColorMatrix offsets are in
			// 0..255, so it is multiplied by 255. Row 3 of m is never read, because every stage
			// keeps it at 0, 0, 0, 1.
			cm[row * 5 + 4] = (float)(m[row][3] * 255);
		}
		// Index 18 is alpha's factor on alpha. The rest of the alpha row stays 0, so alpha passes
		// through unchanged.
		cm[18] = 1;
		return new ColorMatrix(cm);
	}

	/**
	 * Invert, then hue rotation about the grey axis, saturation, components and levels.
	 */
	private double[][] compute() {
		// At angle 0, cos is 1 and sin is 0, which makes the hue stage below the identity.
		double a = Math.toRadians(angle), cos = Math.cos(a), sin = Math.sin(a);
		double t = 1 - saturation, lo = blackShift - 1, hi = whiteShift;
		// Invert maps c to 1 - c, which is factor -1 with offset 1. scale(1, 1, 1, 0) is the
		// identity, used as the starting product.
		double[][] m = invert ? scale(-1, -1, -1, 1) : scale(1, 1, 1, 0);
		// Hue rotation with the luminance weights .213, .715 and .072. At 180 degrees (cos -1, sin
		// 0), the first row is .213 - .787 = -.574, 1.43 and .144, which the test checks.
		m = multiply(new double[][] {
				{ .213 + .787 * cos - .213 * sin, .715 - .715 * cos - .715 * sin, .072 - .072 * cos + .928 * sin, 0 },
				{ .213 - .213 * cos + .143 * sin, .715 + .285 * cos + .140 * sin, .072 - .072 * cos - .283 * sin, 0 },
				{ .213 - .213 * cos - .787 * sin, .715 - .715 * cos + .715 * sin, .072 + .928 * cos + .072 * sin, 0 },
				{ 0, 0, 0, 1 } }, m);
		// With t = 1 - saturation, saturation 1 gives the identity. Saturation 0 turns every row
		// into the weights .213, .715 and .072, so all three channels get the same grey.
		m = multiply(new double[][] {
				{ .213 * t + saturation, .715 * t, .072 * t, 0 },
				{ .213 * t, .715 * t + saturation, .072 * t, 0 },
				{ .213 * t, .715 * t, .072 * t + saturation, 0 },
				{ 0, 0, 0, 1 } }, m);
		// Components only scale their channel and add no offset.
		m = multiply(scale(redComponent / 255.0, greenComponent / 255.0, blueComponent / 255.0, 0), m);
		// Levels are applied last, so they act on the already recolored values.
		return multiply(scale(hi - lo, hi - lo, hi - lo, lo), m);
	}

	/** c -> c * factor + offset for each color, with factors r, g, b. */
	private static double[][] scale(double r, double g, double b, double offset) {
		return new double[][] { { r, 0, 0, offset }, { 0, g, 0, offset }, { 0, 0, b, offset }, { 0, 0, 0, 1 } };
	}

	/**
	 * Returns the plain product a·b. compute passes the new stage as a, so it acts after b. The
	 * sums start from zero because a new double array is zero-filled.
	 */
	private static double[][] multiply(double[][] a, double[][] b) {
		double[][] r = new double[4][4];
		for (int i = 0 ; i < 4 ; i++)
			for (int j = 0 ; j < 4 ; j++)
				for (int k = 0 ; k < 4 ; k++)
					r[i][j] += a[i][k] * b[k][j];
		return r;
	}
}
