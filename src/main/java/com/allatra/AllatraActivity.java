/*
 * Base activity that fixes each screen to portrait or landscape as it is created. onCreate reads
 * the ForceLandscape intent extra, then detectAndSetOrientation measures the display (or uses the
 * SPID setting) and requests landscape if either the measured flag or the extra is set. Subclasses
 * can read the measured result through isLandscape.
 */
package com.allatra;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.allatra.service.Settings;

public abstract class AllatraActivity extends FragmentActivity {
	private boolean mIsLandscape = false;
	private boolean mForceLandscape = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		
		mForceLandscape = getIntent().getBooleanExtra("ForceLandscape", false);
		detectAndSetOrientation();
	}
	
	protected void detectAndSetOrientation()	{
		detectOrientation();
		
		if(!mIsLandscape && !mForceLandscape)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		Log.i("Allatra", "AllatraActivity orientation=" + (!mIsLandscape && !mForceLandscape ? "Portrait" : "Landscape"));
	}
	private void detectOrientation()	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// SPID 1015 skips measuring and counts as landscape.
		if(Settings.getSPID(this).equals("1015"))	{
			mIsLandscape = true;
		}	else	{
			float density = dm.density;
			// Dividing pixels by density gives dp; e.g. 1200x1920 px at density 2.0 is 600x960 dp,
			// so the shorter side, 600, counts as landscape.
			float w = dm.widthPixels / density;
			float h = dm.heightPixels / density;
			float min = Math.min(h, w);
			
			// treat screens whose shorter side is at least 552dp as landscape
			mIsLandscape = min >= 552f;
		}
	}
	public void onBack(View view)	{
		finish();
	}
	/**
	 * Reflects only the measured or SPID result, not the ForceLandscape extra.
	 */
	public boolean isLandscape()	{
		return mIsLandscape;
	}
}
