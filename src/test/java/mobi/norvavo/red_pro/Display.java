/*
 * A test helper for the matrix calls: the service call's arguments end up in the file named by
 * DISPLAY_MATRIX. clear deletes that file, read returns its trimmed text or null, and await polls
 * until an expected line appears.
 */
package mobi.norvavo.red_pro;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Reads the color matrix that the display stand-in (stubs/service) keeps in $DISPLAY_MATRIX. */
class Display {
	/**
	 * DISPLAY_MATRIX must be set, because new File(null) throws and would fail class
	 * initialisation.
	 */
	static final File FILE = new File(System.getenv("DISPLAY_MATRIX"));
	/**
	 * These are the arguments setMatrix writes for the red and invert presets, in column-major
	 * order and using Float.toString formatting.
	 */
	static final String RED = "i32 1 f 1.0 f 0.0 f 0.0 f 0.0 f 0.0 f 0.0 f 0.0 f 0.0 f 0.0 f 0.0 f 0.0 f 0.0 f 0.0 f 0.0 f 0.0 f 1.0";
	static final String INVERT = "i32 1 f -1.0 f 0.0 f 0.0 f 0.0 f 0.0 f -1.0 f 0.0 f 0.0 f 0.0 f 0.0 f -1.0 f 0.0 f 1.0 f 1.0 f 1.0 f 1.0";

	static void clear() {
		FILE.delete();
	}

	static String read() throws IOException {
		return FILE.exists() ? new String(Files.readAllBytes(FILE.toPath())).trim() : null;
	}

	/** Waits up to 5 s for a command run on another thread to leave the expected line. */
	static String await(String expected) throws Exception {
		// 100 tries at 50 ms each gives 5 s. It returns whatever is read last, so a mismatch shows
		// up in the caller's assertEquals.
		for (int i = 0 ; i < 100 && !expected.equals(read()) ; i++)
			Thread.sleep(50);
		return read();
	}
}
