/*
 * Start-up gate: if an acceptance was stored before, it goes straight to MainScreenActivity;
 * otherwise it shows the permission layout and waits for the accept button. Acceptance is kept in
 * a private SharedPreferences file, so it persists until the app data is cleared.
 */
package com.obleto;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class permissionsActivity extends Activity{
	
	private final String PERMISSION_PREFERENCES="permission_preferences";
	private final String ACCEPT="accept";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences permissionsPreferences=getSharedPreferences(PERMISSION_PREFERENCES, MODE_PRIVATE);
		// Any non-empty stored value counts as accepted; the default "" means the question was
		// never answered.
		if(!permissionsPreferences.getString(ACCEPT, "").equals("")){
			startActivity(new Intent(this,MainScreenActivity.class));
			finish();
		}else{
			obtainPermissions(permissionsPreferences);
		}
	}

	private void obtainPermissions(final SharedPreferences permissionsPreferences) {
		setContentView(R.layout.permission_layout);
		Button agree=(Button)findViewById(R.id.accept);
		agree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the flag is stored before the next screen
				// starts; later launches then skip straight to MainScreenActivity instead of
				// FirstScreenActivity.
				permissionsPreferences.edit().putString(ACCEPT,"true").commit();
				startActivity(new Intent(permissionsActivity.this,FirstScreenActivity.class));
				finish();
			}
		});
	}
}
