package com.galreza.brilliance;

import android.app.Activity;
import android.os.Bundle;

import com.galreza.brilliance.tasks.StartupTask;

/**
 * The launcher: runs StartupTask, which opens MainActivity when it is done.
 */
public class Splash extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new StartupTask(this).execute();
	}
}
