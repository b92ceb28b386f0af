/*
 * Restores a saved recolour after the broadcast it receives, and also sets the notification.
 * Nothing happens unless haveMatrix is set. In that case appRan is cleared, and either the saved
 * state is reset or a background thread calls Red.run with RESTORE. Without forceStart, the thread
 * first waits bootDelay seconds and skips the restore if appRan has become true in the meantime.
 * The preferences haveMatrix, appRan, lastCommand, startOnBoot and bootDelay are the shared state.
 */
package mobi.norvavo.red_pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

public class OnBootReceiver extends BroadcastReceiver {

	boolean gammaActive;
	boolean haveMatrix;
	boolean haveMatrixApprox;
	boolean functional;
	
	public void restore(final Context context, final boolean forceStart) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		haveMatrix = prefs.getBoolean("haveMatrix", false);
		
		Red.log("Matrix "+haveMatrix);
		
		// && binds tighter than ||, so this means forceStart, or both startOnBoot and Red.full.
		functional = forceStart || prefs.getBoolean("startOnBoot", false) && Red.full(context);
		
		if (! haveMatrix) {
			Red.log("No matrix");
			return;
		}

		// The delayed thread checks this flag after sleeping. If it has been set to true during
		// the delay, the restore is dropped. A missing key counts as true at that point.
		prefs.edit().putBoolean("appRan", false).apply();
		
		if (! functional) {
			// Clears haveMatrix and sets lastCommand to normal, so no restore happens later.
			reset(prefs, false);
		}

		if (functional) {
			Red.log("running");
			
			// bootDelay is stored as a string of seconds, defaulting to 8; text that is not a
			// number makes parseInt throw. Delays over 2 seconds get the long toast.
			final int delay = Integer.parseInt(prefs.getString("bootDelay", "8")); 
			
			Toast.makeText(context, "ColorChanger will soon change the colors.", delay > 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A forced start restores straight away with no delay and no appRan check.
					if (forceStart) {
						if (haveMatrix) {
							Red.log("with matrix");
							Red.run(context, Red.RESTORE, false);
						}
					}
					else {
						Red.log("sleeping");
						try {
							Thread.sleep(delay * 1000);
						} catch (InterruptedException e) {
							Red.log("interrupted");
							return;
						}
						Red.log("awoke");
						if (prefs.getBoolean("appRan", true))
							Red.log("canceled by app start");
						else {
							Red.run(context,
									Red.RESTORE, false);
						}
					}
				}
			}).start();
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.v("ColorChanger", "received "+intent.getAction());

		Red.setNotification(context);
		
		restore(context, false);
	}
	
	/**
	 * Writes synchronously; withGamma appears only in the log line.
	 */
	private void reset(SharedPreferences prefs, boolean withGamma) {
		Red.log("Resetting (all "+withGamma+")");
		
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("haveMatrix", false);
		ed.putString("lastCommand", "normal");
		ed.commit();
	}

	/**
	 * Uses the first accelerometer reading to decide. A z value above -6.930693 restores when
	 * haveMatrix is set, and anything lower resets. A device with no accelerometer resets at once.
	 * The calling thread is then blocked for 7 seconds.
	 */
	private void start(final Context context, final SharedPreferences prefs) {
		final SensorManager sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		final Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null) {
			reset(prefs, true);
			return;
		}
		SensorEventListener listener = new SensorEventListener() {
			boolean done = false;
			
			@Override
			public void onSensorChanged(SensorEvent event) {
				// Ignores any events that were already queued before the listener was
				// unregistered.
				if (done)
					return;
				
				sm.unregisterListener(this);
				
				done = true;
				
				float pitch = event.values[2]; 
				Red.log("orientation "+pitch);
				if (pitch > -6.930693f) {
					if (haveMatrix) {
						Red.log("with matrix");
						Red.run(context, Red.RESTORE, false);
					}
				}
				else {
					Red.log("not starting");
					reset(prefs, true);
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		

		sm.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		
		Red.log("waiting for orientation");
		
		try {
			Thread.sleep(7000);
		} catch (InterruptedException e) {
		}
		
		Red.log("orientation timed out");
	}
}
