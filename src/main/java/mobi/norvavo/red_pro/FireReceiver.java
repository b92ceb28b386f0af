/*
 * Handles the fire-setting broadcast action. It reads a "commands" string list from the nested
 * bundle and moves cyclically through Red.commands, starting after the entry named in the
 * lastCommand preference, to the next entry whose name is in that list. A chosen command outside
 * Red.freeCommands runs only when Red.full is true; otherwise a toast is shown instead.
 */
package mobi.norvavo.red_pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;

public class FireReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
        {
        	Bundle extras = intent.getExtras();
            if (extras != null) {
            	Bundle b = extras.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE");
            	
            	if (b != null) {
            		ArrayList<String> l = b.getStringArrayList("commands");

            		if (l != null) {
            			run(context, l);
            		}
            	}
            }
        }
	}
	
	private void run(Context c, ArrayList<String> commands) {
		if (commands == null)
			return;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		String last = prefs.getString("lastCommand", null);
		Red.log("last command was "+last);
		
		// If there is no last command or its name is not found, the search starts with index 0.
		int index = Red.commands.length - 1;
		
		if (last != null) {
			for (int i = 0 ; i < Red.commands.length ; i++) {
				if (Red.commands[i].getCommandName().equals(last)) {
					index = i;
					break;
				}
			}
		}
		
		// For example, with five commands, the last at index 3 and only index 1 listed, the loop
		// tries 4, then 0, then 1. If nothing in the list matches, the loop stops back at index,
		// so the last command is chosen again.
		int next = (index + 1) % Red.commands.length;
		while (next != index && !commands.contains(Red.commands[next].getCommandName())) {
			next = (next+1) % Red.commands.length;
		}
		
		Red.log("new index = "+next+" "+Red.commands[next].getCommandName());
		Red.Command cmd = Red.commands[next];
		
		if (!Red.full(c) && !Red.freeCommands.contains(cmd)) {
			Toast.makeText(c, "Pro features expired", Toast.LENGTH_LONG).show();
		}
		else {
			Red.run(c, cmd, false);
		}
	}
}
