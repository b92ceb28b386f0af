/*
 * Not an assertion test: it builds the launcher activity and prints each command button's label to
 * standard output.
 */
package mobi.norvavo.red_pro;

import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app's launcher activity and prints the main screen's command buttons. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Red red = Robolectric.buildActivity(Red.class).setup().get();
		// Uses the same view path as RedTest.grid: the grid is the content frame's only child.
		ViewGroup grid = (ViewGroup)((ViewGroup)red.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0 ; i < grid.getChildCount() ; i++)
			System.out.println(((Button)grid.getChildAt(i)).getText());
	}
}
