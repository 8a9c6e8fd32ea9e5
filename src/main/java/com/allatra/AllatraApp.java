/*
 * Application subclass that starts Baidu push registration when the process starts; the other
 * overrides only call the superclass.
 */
package com.allatra;

import android.app.Application;

public class AllatraApp extends Application {
	private static final int IMAGE_TASK_LIMIT = 3;

    @Override
	public void onCreate()  {
         super.onCreate();
         PushNotificationManager.register(getApplicationContext());
    }

    @Override
	public void onTerminate()    {
         super.onTerminate();
    }
    
    @Override
	public Object getSystemService(String name)   {
    	return super.getSystemService(name);
    }
}
