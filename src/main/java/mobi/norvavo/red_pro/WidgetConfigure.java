/*
 * Lets the user choose which commands an app widget may show, and draws widgets from those
 * choices. Each choice is saved as a boolean preference whose key comes from the command and the
 * widget id. onResume reads the widget id from the launching intent and builds a checkbox for each
 * available command. Checking a box adds its command to activeCommands. onOK saves that set, draws
 * the widget with doUpdate and returns the id as RESULT_OK. doUpdate shows, on each widget, the
 * next enabled command after the one saved under "lastCommand".
 */
package mobi.norvavo.red_pro;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import mobi.norvavo.red_pro.Red.Command;

public class WidgetConfigure extends Activity {
	public static final String IDS = "widgetids";
	private ViewGroup buttonArea;
	private SharedPreferences options;
	/**
	 * Stays 0 until onResume reads a valid widget id, so onOK only finishes when no widget is
	 * being configured.
	 */
	private int id = 0;
	/**
	 * Filled and emptied only by the checkbox listeners added in onResume.
	 */
	Set<Red.Command> activeCommands = new HashSet<Red.Command>();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		options = PreferenceManager.getDefaultSharedPreferences(this);
		
		setContentView(R.layout.widget_configure);
		
		buttonArea = (ViewGroup)findViewById(R.id.check_area);
  }
	
	public void onOK(View v) {
		if (id == 0) {
			finish();
		}
		else if (activeCommands.size() != 0) {
			// Every command is visited so unchecked ones lose their key. With commands A, B, C and
			// only B checked, B's key is set true and A's and C's keys are removed.
			for(Command c : Red.commands) {
				if (activeCommands.contains(c)) {
					options.edit().putBoolean(c.getWidgetPrefName(id), true).commit();
				}
				else {
					options.edit().remove(c.getWidgetPrefName(id)).commit();
				}
			}
			
			AppWidgetManager awm = AppWidgetManager.getInstance(this);
			// Draws the new widget at once with the choices just saved.
			doUpdate(this, awm, new int[] { id });
			Intent result = new Intent();
			result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			setResult(RESULT_OK, result);
			finish();
		}
		else {
			Toast.makeText(this, "Select at least one command", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs again on every return to this screen; clearing first keeps checkboxes from
		// being added twice, and the rebuilt checkboxes start unchecked, so the selection restarts.
		buttonArea.removeAllViews();
		activeCommands.clear();
		
		id = 0;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		if (extras == null) {
			finish();
		}
		else {
			id = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);

			if (id == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
			}
			else {
				for(final Command c : Red.commands) {
					// Unless Red.full is true, only commands in Red.freeCommands get a checkbox.
					if (Red.full(this) || Red.freeCommands.contains(c)) {
						CheckBox cb = new CheckBox(this);
						cb.setText(c.getFriendlyName(this));
						
						cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								if (isChecked) {
									activeCommands.add(c);
								}
								else {
									activeCommands.remove(c);
								}
							}
						});
	
						buttonArea.addView(cb);
					}
				}
			}
		}
	}

	public static void deleteWidgets(Context context, int[] appWidgetIds) {
	  SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
	  for(int w : appWidgetIds) {
	  	for(Command c : Red.commands) {
				ed.remove(c.getWidgetPrefName(w));
	  	}
		}
		// A single commit writes every removal for all given widgets together.
		ed.commit();	
	}

	public static void doUpdate(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		if (appWidgetIds.length == 0)
			return;

		SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(context);
		
		String lastCommand = options.getString("lastCommand", null);
		// If no last command is stored or none matches, the search below starts from index 0.
		int lastIndex = Red.commands.length-1;
   	Red.log("last command was "+lastCommand);
		if (lastCommand != null) {
	  	for(int i = 0 ; i < Red.commands.length ; i++) {
	  		if (Red.commands[i].getCommandName().equals(lastCommand)) {
	   	  	lastIndex = i;
	   	  	break;
	  		}
	  	}
		}

		for(int i : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
      // The search starts one past the last command and wraps around. It stops at the first
      // command enabled for this widget, or back at lastIndex if no other is enabled. With 4
      // commands, lastIndex 1 and only commands 0 and 3 enabled, index 2 is skipped and command 3
      // is shown.
      int index = (lastIndex + 1) % Red.commands.length;
 	   	Red.log("lastIndex = "+lastIndex);
			while (index != lastIndex && !options.getBoolean(Red.commands[index].
						getWidgetPrefName(i), false))
				index = (index + 1) % Red.commands.length;
	   	Red.log("new index = "+index+" "+Red.commands[index].getCommandName());
			views.setOnClickPendingIntent(R.id.widget_button, Red.commands[index].getPendingIntent(context));
			views.setTextViewText(R.id.widget_button, Red.commands[index].getFriendlyName(context));
			appWidgetManager.updateAppWidget(i, views);
		}		
	}
	
	public static void updateWidgets(Context context) {
  	AppWidgetManager awm = AppWidgetManager.getInstance(context);
		// Gathers the ids of every placed Widget and sends them under IDS in an update broadcast.
		int[] ids = awm.getAppWidgetIds(new ComponentName(context, Widget.class));
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE); 
		intent.putExtra(IDS, ids);
		context.sendBroadcast(intent);		
	}
}
