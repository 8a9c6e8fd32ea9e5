/*
 * Launch activity that, once the base class has set the orientation, starts the activity from
 * Settings.getLimAppIntent for a result. It finishes itself as soon as that activity returns, so
 * it stays open only while the launched activity runs.
 */
package com.allatra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.allatra.service.Settings;

public class StartUpActivity extends AllatraActivity {
	private static final int START_LIM_HOME_REQUEST = 4;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Allatra", "StartUpActivity.OnCreate()");
        onLoad();
    }

    @Override
	public void onResume()   {
         super.onResume();
         Log.i("Allatra", "StartUpActivity.OnResume()");
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Both branches finish, so any result, even with an unexpected request code, closes this
    	// activity.
    	if(requestCode==START_LIM_HOME_REQUEST)
    		finish();
    	else
    		finish();
	}

	@Override
    protected void onDestroy()  {
        super.onDestroy();
    }

    private void onLoad()	{
         Log.i("Allatra", "StartUpActivity.OnLoad()");
         // onLoad runs after super.onCreate, so the orientation is already requested before this
         // launch.
         Intent intent = Settings.getLimAppIntent(this);
		startActivityForResult(intent, START_LIM_HOME_REQUEST);
    }
}
