/*
 * Red is both the launcher activity and the static hub for recoloring. The commands table maps
 * each name to a preset profile or a custom profile number. run looks up a command, gets its
 * column-major matrix and passes it to SurfaceFlinger through su, then records lastCommand and
 * haveMatrix in preferences and refreshes the widgets. URIs of the form "red:<name>" reach
 * run(Context, Uri) through the pending intents built here. Each resume rebuilds the button grid;
 * a long press on a custom button opens Custom, whose result either runs the saved profile or
 * restores the last one.
 */
package mobi.norvavo.red_pro;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * The main screen, with one button per command, and the commands that recolor the screen through
 * the display's color matrix.
 */
public class Red extends Activity {
	/**
	 * An immutable pairing of a command name with either a preset profile or a custom profile
	 * number.
	 */
	public static class Command {
		private final String name;
		private final String friendlyName;
		/** No profile, and no custom number, means no matrix. */
		private final RecolorProfile profile;
		/** The custom profile number, or -1 for a preset. */
		private final int custom;

		Command(String name, String friendlyName, RecolorProfile profile, int custom) {
			this.name = name;
			this.friendlyName = friendlyName;
			this.profile = profile;
			this.custom = custom;
		}

		public String getCommandName() {
			return name;
		}

		/**
		 * The name of a custom profile is read from preferences under PREF_CUSTOM_NAME plus its
		 * number. Custom 0 defaults to "Custom1".
		 */
		public String getFriendlyName(Context context) {
			if (custom < 0)
				return friendlyName;
			return prefs(context).getString(Custom.PREF_CUSTOM_NAME+custom, "Custom"+(custom+1));
		}

		/**
		 * Gives the boolean key that holds whether a widget uses this command; widget 7 with red
		 * gives "widget7_red".
		 */
		public String getWidgetPrefName(int widgetId) {
			return "widget"+widgetId+"_"+name;
		}

		/**
		 * Every command shares request code 0 and flags 0. The "red:" + name data URI keeps their
		 * intents distinct, since intent data takes part in matching pending intents.
		 */
		public PendingIntent getPendingIntent(Context context) {
			Intent intent = new Intent(context, CommandReceiver.class);
			intent.setData(Uri.parse("red:"+name));
			return PendingIntent.getBroadcast(context, 0, intent, 0);
		}

		/**
		 * A custom profile is re-read from preferences on every call, so edits apply without
		 * rebuilding anything. Presets are handed over column-major.
		 */
		float[] getMatrix(Context context) {
			if (custom >= 0)
				return Custom.getMatrix(custom, prefs(context));
			return profile == null ? null : profile.getMatrix(true);
		}
	}

	/**
	 * The order matters: commands[0] is the fallback and the only one that clears haveMatrix, and
	 * the main grid shows buttons in this order, so red is at index 1 and the custom profiles at 4
	 * and 5.
	 */
	public static final Command[] commands = new Command[] {
		new Command("normal", "Normal", null, -1),
		new Command("red", "Red", preset(0, 0, 1, false), -1),
		new Command("invert", "Invert", preset(255, 255, 1, true), -1),
		new Command("gray", "Grayscale", preset(255, 255, 0, false), -1),
		new Command("custom0", null, null, 0),
		new Command("custom1", null, null, 1),
	};

	/**
	 * Without the full edition, only normal and red get buttons.
	 */
	public static final Collection<Command> freeCommands = Arrays.asList(commands[0], commands[1]);

	/** Shows normal colors without recording a command. */
	public static final Command NORMAL_TEMP = new Command("normalTemp", "Normal", null, -1);
	/** Applies the last recorded command again without recording it. */
	public static final Command RESTORE = new Command("restore", "Restore", null, -1);

	private static final int[] samples = new int[] { R.drawable.sample0, R.drawable.sample1, R.drawable.sample2 };

	/**
	 * The preset's red component and both shifts keep their defaults.
	 */
	private static RecolorProfile preset(int green, int blue, float saturation, boolean invert) {
		RecolorProfile profile = new RecolorProfile();
		profile.greenComponent = green;
		profile.blueComponent = blue;
		profile.saturation = saturation;
		profile.invert = invert;
		return profile;
	}

	static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void log(String text) {
		Log.v("ColorChanger", text);
	}

	/** This package is the pro edition when its name ends in "_pro". */
	public static boolean pro(Context context) {
		return context.getPackageName().endsWith("_pro");
	}

	public static boolean full(Context context) {
		return pro(context);
	}

	/**
	 * Does a linear search by name. It returns null when nothing matches, including for a null
	 * name, because equals(null) is false.
	 */
	static Command find(String name) {
		for (Command c : commands)
			if (c.getCommandName().equals(name))
				return c;
		return null;
	}

	public static void run(Context context, Uri uri) {
		// For "red:invert", the scheme-specific part is "invert".
		Command command = find(uri.getSchemeSpecificPart());
		if (command == null)
			log("unknown command "+uri);
		else
			run(context, command, false);
	}

	/**
	 * Applies the command's matrix, on a new thread when background is set. Every command but
	 * NORMAL_TEMP and RESTORE is recorded as the last one, and the widgets move on from it.
	 */
	public static void run(final Context context, final Command command, boolean background) {
		// The new thread calls back with background false, so the blocking su call runs off the
		// caller's thread.
		if (background) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Red.run(context, command, false);
				}
			}).start();
			return;
		}
		SharedPreferences prefs = prefs(context);
		Command applied = command;
		if (command == RESTORE) {
			// An unknown stored name falls back to commands[0], so a matrix call is always made.
			applied = find(prefs.getString("lastCommand", "normal"));
			if (applied == null)
				applied = commands[0];
		}
		setMatrix(applied.getMatrix(context));
		// Only real commands are recorded. The commit is synchronous, so updateWidgets already
		// sees the new last command.
		if (command != NORMAL_TEMP && command != RESTORE) {
			prefs.edit().putString("lastCommand", command.getCommandName())
				.putBoolean("haveMatrix", command != commands[0]).commit();
			WidgetConfigure.updateWidgets(context);
		}
	}

	/** Sets the display's color matrix as root, or clears it when m is null. */
	private static void setMatrix(float[] m) {
		// The call passes flag 1 followed by 16 floats, each tagged "f"; flag 0 clears the matrix.
		// Invert gives "i32 1 f -1.0 f 0.0 ...".
		StringBuilder call = new StringBuilder("service call SurfaceFlinger 1015 i32 ");
		if (m == null)
			call.append("0");
		else {
			call.append("1");
			for (float f : m)
				call.append(" f ").append(Float.toString(f));
		}
		try {
			// waitFor blocks until su exits, so calls on one thread apply in order. Failures are
			// only logged, and the exit status is not checked.
			Runtime.getRuntime().exec(new String[] { "su", "-c", call.toString() }).waitFor();
		} catch (IOException e) {
			log(e.toString());
		} catch (InterruptedException e) {
			log(e.toString());
		}
	}

	/**
	 * Shows one ongoing notification with a button for each notifyButton preference that names a
	 * command, or cancels it when none does.
	 */
	public static void setNotification(Context context) {
		SharedPreferences prefs = prefs(context);
		RemoteViews layout = new RemoteViews(context.getPackageName(), R.layout.notification);
		boolean any = false;
		// Six slots, notifyButton0 to notifyButton5. A slot whose value names no command, such as
		// "(none)", adds no button.
		for (int i = 0 ; i < 6 ; i++) {
			Command c = find(Options.getString(prefs, "notifyButton"+i));
			if (c != null) {
				// Each button reuses the widget's single-button layout.
				RemoteViews button = new RemoteViews(context.getPackageName(), R.layout.widget);
				button.setTextViewText(R.id.widget_button, c.getFriendlyName(context));
				button.setOnClickPendingIntent(R.id.widget_button, c.getPendingIntent(context));
				layout.addView(R.id.notification_buttons, button);
				any = true;
			}
		}
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes later calls replace or cancel the same notification.
		if (any)
			nm.notify(1, new Notification.Builder(context).setSmallIcon(R.drawable.icon)
					.setContent(layout).setOngoing(true).build());
		else
			nm.cancel(1);
	}

	/**
	 * floorMod keeps the index in range for any n, including negative ones.
	 */
	public static void setImage(Activity activity, int n) {
		((ImageView)activity.findViewById(R.id.image)).setImageResource(samples[Math.floorMod(n, samples.length)]);
	}

	public static void onNextImage(Activity activity, SharedPreferences prefs) {
		stepImage(activity, prefs, 1);
	}

	public static void onPrevImage(Activity activity, SharedPreferences prefs) {
		stepImage(activity, prefs, -1);
	}

	private static void stepImage(Activity activity, SharedPreferences prefs, int step) {
		// Moving back from image 0 gives floorMod(-1, 3) = 2, which wraps to the last sample.
		int n = Math.floorMod(prefs.getInt("curImage", 0) + step, samples.length);
		prefs.edit().putInt("curImage", n).commit();
		setImage(activity, n);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opening the app cancels a pending boot restore.
		prefs(this).edit().putBoolean("appRan", true).commit();
	}

	/** Rebuilds the buttons, so changes made in Options and Custom show on return. */
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = prefs(this);
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		GridLayout grid = new GridLayout(this);
		// The column count comes from the option for the current orientation, stored as a string.
		grid.setColumnCount(Integer.parseInt(Options.getString(prefs, landscape ? "landscapeCols" : "portraitCols")));
		for (final Command c : commands) {
			// The full edition shows all six commands.
			if (full(this) || freeCommands.contains(c)) {
				Button button = new Button(this);
				button.setText(c.getFriendlyName(this));
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Runs in the background so the su call does not block the UI thread.
						run(Red.this, c, true);
					}
				});
				if (c.custom >= 0) {
					button.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// The request code is the custom number, and it is also passed as an
							// extra. onActivityResult turns it back into "custom" plus that
							// number.
							startActivityForResult(new Intent(Red.this, Custom.class).putExtra("requestCode", c.custom), c.custom);
							return true;
						}
					});
				}
				grid.addView(button);
			}
		}
		setContentView(grid);
		// The notification is rebuilt as well, so changed notifyButton options show on return.
		setNotification(this);
	}

	/**
	 * A saved profile runs at once; otherwise the colors that Custom replaced with normal ones come
	 * back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancel with no matrix recorded leaves the screen at normal colors.
		if (resultCode == RESULT_OK)
			run(this, find("custom"+requestCode), true);
		else if (prefs(this).getBoolean("haveMatrix", false))
			run(this, RESTORE, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.options) {
			startActivity(new Intent(this, Options.class));
			return true;
		}
		return false;
	}
}
