/*
 * Entry screen that shows first_screen_layout and routes its two image buttons: log-in opens
 * MainScreenActivity and register opens NewUserActivity.
 */
package com.obleto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class FirstScreenActivity extends Activity{

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_screen_layout);
		final ImageButton register = (ImageButton) findViewById(R.id.BtnRegister);
		final ImageButton login = (ImageButton) findViewById(R.id.BtnLogIn);
		
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This activity is not finished here, so Back from the log-in screen returns to
				// it.
				startActivity(new Intent(FirstScreenActivity.this, MainScreenActivity.class));
			}
		});
		
		register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FirstScreenActivity.this, NewUserActivity.class));	
			}
		});
		
		
	}
	
}
