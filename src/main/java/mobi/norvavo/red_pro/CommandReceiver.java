/*
 * Receives a broadcast and passes the context and the intent's data URI to Red.run; an intent with
 * no data URI is only logged.
 */
package mobi.norvavo.red_pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CommandReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Red.log("Command detected");
		
		Uri cmd = intent.getData();
		
		if (cmd != null)
			Red.run(context, cmd);
	}
}
