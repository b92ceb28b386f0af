/*
 * On any broadcast it receives, starts a thread that reads haveMatrix (false when absent) and, if
 * it is set, calls Red.run with RESTORE, keeping the preference read and the restore off the
 * receiving thread.
 */
package mobi.norvavo.red_pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class OnPackageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.v("ColorChanger", "received "+intent);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				
				if (prefs.getBoolean("haveMatrix", false)) {
					Red.log("with matrix");
					Red.run(context, Red.RESTORE, false);
				}
			}
		}).start();
	}
}
