package com.obleto;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's home after login.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}
}
