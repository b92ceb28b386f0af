/*
 * Lets the user edit one numbered colour profile and previews it live on the editor screen.
 * onCreate takes the profile number from the requestCode extra, loads that profile and its name
 * from the default preferences, and looks up the controls. onResume copies the profile into the
 * seek bars, checkbox and name field, attaching listeners before each value is set. Every user
 * change reads all the controls back into the shared profile, rebuilds the matrix and filters the
 * whole content view through it. Save writes the numbered keys and finishes with RESULT_OK, while
 * Up finishes with RESULT_CANCELED.
 */
package mobi.norvavo.red_pro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.opengl.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Map;

public class Custom extends Activity {
	SharedPreferences options;
	private EditText nameView;
	private CheckBox invertBox;
	private SeekBar[] componentBar;
	/**
	 * When the user moves a component bar, at least one of red, green and blue must stay at or
	 * above this value; otherwise the moved bar is snapped to it.
	 */
	final static int MIN_COMPONENT = 70;
	/**
	 * Makes the low-colour toast appear only once for each activity instance, however many times
	 * the bar is snapped.
	 */
	protected boolean warned;
	float curMatrix[];
	
	/**
	 * saveOptions adds customNumber to the end of each key, so profile 2 stores its red value
	 * under customR2.
	 */
	final static String PREF_CUSTOM_R = "customR";
	final static String PREF_CUSTOM_G = "customG";
	final static String PREF_CUSTOM_B = "customB";
	final static String PREF_CUSTOM_ANGLE = "angle";
	final static String PREF_CUSTOM_SAT = "customSaturation";
	final static String PREF_CUSTOM_WHITE_SHIFT = "customWhiteShift";
	final static String PREF_CUSTOM_BLACK_SHIFT = "customBlackShift";
	final static String PREF_CUSTOM_INVERT = "customInv";
	final static String PREF_CUSTOM_NAME = "customName";
	
	/**
	 * Seek bars hold hundredths of the float settings: progress 150 means 1.5, and stored 0.75
	 * shows as progress 75.
	 */
	final static float FLOAT_SCALE = 100.0f;

	final static DecimalFormat decimalFormat = new DecimalFormat("0.00");

	private String name;
	/**
	 * Comes from the requestCode extra and stays 0 when there are no extras; it picks the
	 * preference keys and the default name.
	 */
	int customNumber = 0;
	Map<Integer, float[]> map;
	ListView listView[] = new ListView[] { null, null };

    RecolorProfile profile = new RecolorProfile();

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void onPrevImage(View view) {
		Red.onPrevImage(this, options);
	}
	
	public void onNextImage(View view) {
		Red.onNextImage(this, options);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Intent intent;
	    Bundle extras;
		
		super.onCreate(savedInstanceState);
	    
	    options = PreferenceManager.getDefaultSharedPreferences(this);

		if (options.getBoolean("haveMatrix", true))
			Red.run(this, Red.NORMAL_TEMP, true);
		
		customNumber = 0;

	    intent = getIntent();
	    extras = intent.getExtras();
	    if (extras != null) {
	    	customNumber = extras.getInt("requestCode");
	    	Red.log("requestCode "+customNumber);
	    }
	    
	    // Finishing by any route other than Save or Up, such as the back key, therefore reports a
	    // cancel to the caller.
	    setResult(Activity.RESULT_CANCELED);
	    
		// This runs before the layout exists and touches only preferences; onResume depends on
		// profile and name already being filled.
		loadOptions();
		
		setContentView(R.layout.custom);
        
        getActionBar().show();
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);
		
		invertBox = (CheckBox)findViewById(R.id.invert_check);

		// The order red, green, blue matters, because safe() checks indices 0 to 2 by position.
		componentBar = new SeekBar[] {
				(SeekBar)findViewById(R.id.red_component),
				(SeekBar)findViewById(R.id.green_component),
				(SeekBar)findViewById(R.id.blue_component),
		};
		
		nameView = (EditText)findViewById(R.id.custom_name);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.save:
	    	Red.log("save");
	    	// computeMatrix and saveOptions each read every control, so the values written match
	    	// what is on screen when Save is tapped.
	    	computeMatrix();
	    	saveOptions();
	    	back(true);
	    	return false;
	    case R.id.reset:
	    	Red.log("reset");
	    	// These values put the profile back to neutral: full components, 100 (1.0) for the
	    	// shifts and saturation, and hue 180, which is angle 0. Setting progress from code
	    	// reaches the listeners with fromUser false, so only the labels change, and the
	    	// preview is rebuilt explicitly below.
	    	for (SeekBar b : componentBar) 
	    		b.setProgress(255);
			((SeekBar)findViewById(R.id.black_shift)).setProgress(100);
			((SeekBar)findViewById(R.id.white_shift)).setProgress(100);
			((SeekBar)findViewById(R.id.saturation)).setProgress(100);
			((SeekBar)findViewById(R.id.hue_angle)).setProgress(180);
			invertBox.setChecked(false);
			computeMatrix();
	    	displayMatrix();
	    	return false;
	    case android.R.id.home:
	    	back(false);
	    	return true;
	    default:
	        return false;
	    }
	}
	
	/**
	 * Nine keys share the customNumber suffix. commit writes synchronously, so the caller can read
	 * the new values once back() finishes the activity.
	 */
	private void saveOptions() {
		getDataFromUI();
		SharedPreferences.Editor ed = options.edit();
		ed.putInt(PREF_CUSTOM_R+customNumber, profile.redComponent);
		ed.putInt(PREF_CUSTOM_G+customNumber, profile.greenComponent);
		ed.putInt(PREF_CUSTOM_B+customNumber, profile.blueComponent);
		ed.putInt(PREF_CUSTOM_ANGLE+customNumber, profile.angle);
		ed.putFloat(PREF_CUSTOM_SAT+customNumber, profile.saturation);
		ed.putFloat(PREF_CUSTOM_WHITE_SHIFT+customNumber, profile.whiteShift);
		ed.putFloat(PREF_CUSTOM_BLACK_SHIFT+customNumber, profile.blackShift);
		ed.putBoolean(PREF_CUSTOM_INVERT+customNumber, profile.invert);
		ed.putString(PREF_CUSTOM_NAME+customNumber, name);
		ed.commit();
	}
	
	/**
	 * Turns bar positions into profile units. Hue progress 200 becomes angle 20, and saturation
	 * progress 75 becomes 0.75. The name field is copied as typed.
	 */
	private void getDataFromUI()  {
		profile.redComponent = getProgress(R.id.red_component);
		profile.greenComponent = getProgress(R.id.green_component);
		profile.blueComponent = getProgress(R.id.blue_component);
		profile.angle = getProgress(R.id.hue_angle) - 180;
		profile.saturation = getProgress(R.id.saturation) / FLOAT_SCALE;
		profile.blackShift = getProgress(R.id.black_shift) / FLOAT_SCALE;
		profile.whiteShift = getProgress(R.id.white_shift) / FLOAT_SCALE;
		name = nameView.getText().toString();
		profile.invert = invertBox.isChecked();
	}
	
	private int getProgress(int id) {
		SeekBar view = (SeekBar)findViewById(id);
		return view.getProgress();
	}
	
	/**
	 * With no saved name, the default counts from one, so customNumber 0 is shown as Custom1.
	 */
	private void loadOptions() {
		profile.setFromPrefs(options, "", String.valueOf(customNumber));
		name = options.getString(PREF_CUSTOM_NAME+customNumber, "Custom"+(customNumber+1));
	}
	
	private void back(boolean ok) {
		// The caller receives an empty result intent; the edited values travel only through
		// preferences.
		setResult(ok ? RESULT_OK : RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.custom, menu);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Red.log("onStart");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Each helper registers its listener before calling setProgress, so the label is formatted
		// at once for the loaded value. Because fromUser is false, the matrix is not rebuilt eight
		// separate times.
		setBar(R.id.red_component,R.id.red_label, profile.redComponent);
		setBar(R.id.green_component,R.id.green_label, profile.greenComponent);
		setBar(R.id.blue_component,R.id.blue_label, profile.blueComponent);

		setBarFloat(R.id.saturation,R.id.sat_label, profile.saturation, true);
		setBarAngle(R.id.hue_angle, R.id.hue_label, profile.angle);
		setBarFloat(R.id.black_shift,R.id.black_shift_label, profile.blackShift, true);
		setBarFloat(R.id.white_shift,R.id.white_shift_label, profile.whiteShift, true);
		nameView.setText(name);
		// Places the cursor after the loaded name.
		nameView.setSelection(name.length());
		
		invertBox.setChecked(profile.invert);
		// The listener is attached only after the saved state is applied, so restoring it does not
		// trigger a redraw; later toggles rebuild the preview.
		invertBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				computeMatrix();
				displayMatrix();
			}
		});
		
		// One rebuild once every control holds its loaded value, since the programmatic changes
		// above skipped it.
		computeMatrix();
		displayMatrix();
		Red.setImage(this, options.getInt("curImage", 0));
	}
	
	/**
	 * Keeps the label text up to and including ": " and replaces the rest with the raw progress
	 * value; a label without ": " is left as it is.
	 */
	private void setBar(final int id, final int labelId, int progress) {
		final TextView label = (TextView)findViewById(labelId);
		SeekBar bar = (SeekBar)findViewById(id);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					// The check runs after the bar has already moved. For example, if red and
					// green are at 50 and blue is dragged to 40, blue is reset to 70. Assigning
					// progress as well makes the label below show 70.
					if (! safe(id)) {
						if (! warned) {
							Toast toast = Toast.makeText(Custom.this, "One color must be "+MIN_COMPONENT, Toast.LENGTH_LONG);
							toast.show();
							warned = true;
						}
						seekBar.setProgress(progress = MIN_COMPONENT);
					}
					computeMatrix();
					displayMatrix();
				}
				String text = label.getText().toString();
				int colon = text.indexOf(": ");
				if (colon >= 0)
					label.setText(text.substring(0, colon + 2) + progress);
			}
		});
		bar.setProgress(progress);
	}
	
	private void setBarAngle(final int id, final int labelId, int progress) {
		final TextView label = (TextView)findViewById(labelId);
		SeekBar bar = (SeekBar)findViewById(id);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					computeMatrix();
					displayMatrix();
				}
				// Shows the signed angle: progress 90 reads "Hue: -90°" and 180 reads "Hue: 0°".
				label.setText("Hue: "+(progress - 180)+"\u00b0");
			}
		});
		// The stored angle is moved up by 180 to get a bar position, so -30 becomes 150.
		bar.setProgress(progress + 180);
	}
	
	/**
	 * With zeroIsCentral the label shows the offset from 1.0 with a sign: progress 125 shows
	 * +0.25, 80 shows -0.20, and 100 shows 0.00 with no sign. Otherwise it shows the plain
	 * fraction.
	 */
	private void setBarFloat(final int id, final int labelId, float value, final boolean zeroIsCentral) {
		final TextView label = (TextView)findViewById(labelId);
		SeekBar bar = (SeekBar)findViewById(id);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					computeMatrix();
					displayMatrix();
				}
				String text = label.getText().toString();
				int colon = text.indexOf(": ");
				String newNumber;
				if (colon >= 0) {
					if (zeroIsCentral) {
						newNumber = decimalFormat.format(progress / FLOAT_SCALE - 1);
						if (! newNumber.startsWith("-") && ! newNumber.equals("0.00"))
							newNumber = "+" + newNumber;
					}
					else {
						newNumber = decimalFormat.format(progress / FLOAT_SCALE);
					}
					label.setText(text.substring(0, colon + 2) + newNumber);
				}
			}
		});
		// Adding 0.5 before truncating rounds to the nearest hundredth, so 0.756 becomes 76 and
		// 0.754 becomes 75.
		bar.setProgress((int)(value * FLOAT_SCALE + 0.5f));
	}
	  
	 /**
	  * Returns true if any of the three component bars is at or above MIN_COMPONENT; all three are
	  * checked whichever bar moved.
	  */
	 private boolean safe(int myId) {
		 for (int i = 0; i < 3; i++)
			 if (componentBar[i].getProgress() >= MIN_COMPONENT) {
				 return true;
			 }
		 Red.log("unsafe color");
		 return false;
	}

	/**
	 * Draws the whole content view through a hardware layer whose paint uses the profile's colour
	 * matrix, so the editor itself shows the result.
	 */
	private void displayMatrix() {
		ViewGroup content = (ViewGroup)findViewById(android.R.id.content);
		
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(profile.getColorMatrix()));
		
		content.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
	}
	
	/**
	 * Builds a separate profile from the preferences for the given custom number, without using
	 * the activity or its controls.
	 */
	public static float[] getMatrix(int custom, SharedPreferences prefs) {
		RecolorProfile profile = new RecolorProfile();
		profile.setFromPrefs(prefs, "", String.valueOf(custom));
		return profile.getMatrix(true);
	}
	
	/**
	 * Returns a new 16-element array holding the transpose of the 4x4 matrix in m; m must hold at
	 * least 16 floats.
	 */
	private static float[] transpose(float[] m) {
		float[] r = new float[16];
		
		Matrix.transposeM(r, 0, m, 0);
		
		return r;
	}

	/**
	 * displayMatrix reads profile rather than curMatrix, so this call must come first for the
	 * preview to show the latest control values.
	 */
	private void computeMatrix() {
		getDataFromUI();
		curMatrix = profile.getMatrix(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
}
