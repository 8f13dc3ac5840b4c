/*
 * Log-in screen that prefills email and password from the vidslogin preferences and clears any
 * stored user profile on creation. The log-in button runs GetUserDetails, which posts the
 * credentials in the background. On success that task saves the returned user in the userData
 * preferences, then saves or clears the remembered credentials according to the checkbox, and
 * starts MainActivity. A second path, forgetp(), opens a dialog whose OK button runs
 * ForgetMyPassword to post the typed email and report the outcome. Both tasks share the pDialog
 * field and one JSONParser.
 */
package com.obleto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainScreenActivity extends Activity {
	
	// Progress Dialog
	private ProgressDialog pDialog;
	Button btnEntrar;
	ImageButton btnNewUser;
	EditText inputEmail_user;
	EditText inputPassword_user;
	CheckBox chkRememberMe;
	EditText inputEmail_userDialog;
	/**
	 * Kept in a field so ForgetMyPassword.onPostExecute can close the recovery dialog after its
	 * request.
	 */
	private Dialog dialogF;
	/**
	 * Written by ForgetMyPassword.doInBackground and read in its onPostExecute. Only 1 means the
	 * mail was sent; any other value shows the not-found message.
	 */
	int successAux = 0;
	/**
	 * File for remembered credentials, keyed by USERNAME and PASSWORD; an empty stored password
	 * leaves the checkbox unchecked.
	 */
	private static final String SPF_NAME = "vidslogin";
	private static final String USERNAME="username";
	private static final String PASSWORD="password";
	JSONParser jsonParser = new JSONParser();

	private static final String TAG_SUCCESS = "success";

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	// server urls
	private static final String url_user_details = "https://portal.example/get_user_log_in.php";
	private static final String url_forget_password = "http://portal.example/forget_my_password.php";
	
	// JSON node names
	private static final String TAG_USER = "user";
	/**
	 * Keys read from the first object of the user array in the log-in response.
	 */
	private static final String TAG_ID_USER = "id_user";
	private static final String TAG_NAME_USER = "name_user";
	private static final String TAG_CITY_USER = "city_user";
	private static final String TAG_PHONE_USER = "phone_user";
	private static final String TAG_EMAIL_USER = "email_user";
	private static final String TAG_CREATED_AT = "created_at";
	
	// User Shared Preferences
	private static final String USER_DATA = "userData";
	/**
	 * Same key string as USERNAME, but stored in the userData file, so the two entries do not
	 * overwrite each other.
	 */
	private static final String NAME_USER = "username"; 
	private static final String PHONE_USER = "phoneUser";
	private static final String EMAIL_USER = "emailUser";
	private static final String CITY_USER = "cityUser";
	private static final String CREATED_AT_USER = "createdAtUser";
	private static final String ID_USER = "idUser";
	
	
	/**
	 * With no active network, getActiveNetworkInfo returns null and this returns false; otherwise
	 * it reports whether that network is connected.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Creates the alert with an empty placeholder view, shows it, and only then swaps in
	 * forget_my_pass, because the alert installs its own layout when first shown. The buttons and
	 * email field are therefore looked up on the dialog, not the activity.
	 */
	public void forgetp(){
		AlertDialog.Builder adb=new AlertDialog.Builder(this);
		dialogF=adb.setView(new View(this)).create();
		dialogF.setTitle("Recuperacion de contraseña...");
		dialogF.show();
		dialogF.setContentView(R.layout.forget_my_pass);
		// The placeholder view leaves the window unable to take input focus; clearing these flags
		// lets the email field focus and raise the soft keyboard.
		dialogF.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
				   WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		Button ok,cancel;
		ok=(Button)dialogF.findViewById(R.id.ok);
		cancel=(Button)dialogF.findViewById(R.id.cancel);
		// Stored in a field because ForgetMyPassword reads the email from it on its background
		// thread.
		inputEmail_userDialog =(EditText)dialogF.findViewById(R.id.email);
		ok.setOnClickListener(new View.OnClickListener(){
			 public void onClick(View v){
				 // Each tap starts a new task, and the dialog stays open until that task's
				 // onPostExecute dismisses it.
				 new ForgetMyPassword().execute();
			  }
			 });
			
			cancel.setOnClickListener(new View.OnClickListener(){
				// al pulsar cancelar, simplemente se oculta el diálogo
				public void onClick(View v){
					 dialogF.dismiss();
				 }
			});
	}
	
	
	/**
	 * A null message falls back to a fixed title and text. A null title with a non-null message is
	 * passed through unchanged.
	 */
	private void showPopup(String title, String result){
		AlertDialog.Builder ad =new AlertDialog.Builder(this);
		if(result!=null){
				ad.setTitle(title)
				.setMessage(result)
				.show();
		}else{
			ad.setTitle("Some weird shit happened")
			.setMessage("Some weird shit happened")
			.show();
		}
	}
	
	/**
	 * An exception from either provider check counts as disabled. The prompt appears only when
	 * both GPS and network providers are off.
	 */
	@SuppressWarnings("deprecation")
	private void checkLocationServices() {
		boolean gps_enabled=false;
		boolean network_enabled=false;
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try{
		gps_enabled=manager.isProviderEnabled(LocationManager.GPS_PROVIDER);	
		}catch(Exception e){}
		try{
		network_enabled=manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);	
		}catch(Exception e){}
		if(!gps_enabled && !network_enabled){
			// runOnUiThread runs at once when already on the main thread, as when called from
			// onCreate.
			runOnUiThread(new Runnable() {
				@Override	
				public void run() {
						AlertDialog.Builder dialog =  new AlertDialog.Builder(MainScreenActivity.this);
						dialog.setMessage("Para usar Northwind necesitas habilitar tu ubicación");
						dialog.setPositiveButton("Activar", new DialogInterface.OnClickListener() {
							// opcion click en SI DIALOG
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								//this will navigate user to the device location settings screen
								Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								// The providers are checked only in onCreate, so returning from
								// the settings screen does not repeat this check.
								startActivity(myIntent);
							}
						});
						dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
							// opcion clik en la opcion NO DIALOG: cierra la pantalla
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								// Declining closes the log-in screen entirely.
								finish();
							}
						});
						dialog.show();
				}
			});
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_in);
		checkLocationServices();
		
	    chkRememberMe = (CheckBox)findViewById(R.id.CheckBox01);
	    inputEmail_user = (EditText) findViewById(R.id.inputEmail_user);
	    inputPassword_user = (EditText) findViewById(R.id.inputPassword_user);

	        // Missing keys default to empty strings, so the fields start blank on first use.
	        SharedPreferences loginPreferences = getSharedPreferences(SPF_NAME, MODE_PRIVATE); 
	        inputEmail_user.setText(loginPreferences.getString(USERNAME,""));
	        inputPassword_user.setText(loginPreferences.getString(PASSWORD,""));
	                  
	        
	        // The box starts ticked only after an earlier log-in with it checked. An unchecked
	        // log-in clears the file, leaving the password empty.
	        if(!loginPreferences.getString(PASSWORD, "").equals("")){
	        	chkRememberMe.setChecked(true);
	        }
		
		TextView about = (TextView)findViewById(R.id.about);
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example"));
				startActivity(browserIntent);
			}
		});
		TextView forgetPass = (TextView)findViewById(R.id.forgetMyPassword);
		forgetPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forgetp();
			}
		});
		
		//Remove all User preferences
		SharedPreferences userPreferences = getSharedPreferences(USER_DATA, MODE_PRIVATE); 
	    // Runs on every creation, so userData holds a profile only after a successful log-in from
	    // this screen.
	    userPreferences.edit().clear().commit();
		
		btnEntrar = (Button) findViewById(R.id.btnLog_in);
		btnNewUser = (ImageButton) findViewById(R.id.btnSign_up);

		// button click event
		btnEntrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checked before starting the task. Without a connection only the popup is shown
				// and no request is made.
				if(isNetworkAvailable()){
					// This catch only sees failures while creating or starting the task.
					// Exceptions inside doInBackground happen on another thread and never reach
					// it.
					try{
						// loading user details in background thread
						new GetUserDetails().execute();
					}catch(Exception e){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showPopup("Error", "No fue posible conectarse...");
							}
						});
					}
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showPopup("No hay internet","Para utilizar esta aplicación necesitas internet...");
							
						}
					});
				}
				
			}
		});
		
		btnNewUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainScreenActivity.this, NewUserActivity.class));
			}
		});
		
	}

	
	// Background Async Task to request password recovery
	class ForgetMyPassword extends AsyncTask<String, String, String> {
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(MainScreenActivity.this);
			pDialog.setMessage("Recuperando contraseña..");
			pDialog.setIndeterminate(false);
			// Cancelling hides the spinner but not the request, and onPostExecute still runs and
			// closes both dialogs.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * Sending the recovery request in background thread
		 * */
		protected String doInBackground(String... args) {
			// Reads the field forgetp() stored, so this task must only be started from that
			// dialog.
			String email_user = inputEmail_userDialog.getText().toString();
			Log.d("mail", email_user);
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email_user", email_user));

			// making HTTP request
			JSONObject json = jsonParser.makeHttpRequest(url_forget_password, "POST", params);
			
			try {
				successAux = json.getInt(TAG_SUCCESS);
			} catch (Exception e) {
				// no answer, or one without the success tag: the mail was not sent
				successAux = 0;
				e.printStackTrace();
			}

			// The return value is unused; onPostExecute reads successAux instead.
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			// Both branches close the recovery dialog first, then show the matching popup.
			if(successAux==1){
				//si enviamos el mail
				dialogF.dismiss();
				showPopup("Se envio la contraseña a tu correo", "Revisa tu correo electronico, hemos enviado tu contraseña ahí");
			}else{
				dialogF.dismiss();
				showPopup("No encontramos tu correo", "No pudimos encontrar ningun usuario con ese correo electronico...");
			}
			
		}

	}
	
	
	// Background Async Task to log the user in
	class GetUserDetails extends AsyncTask<String, String, String> {
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(MainScreenActivity.this);
			pDialog.setMessage("Entrando...");
			pDialog.setIndeterminate(false);
			// Not cancelable, so the screen is blocked until onPostExecute dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Getting user details in background thread
		 * */
		protected String doInBackground(String... args) {

			String email_user = inputEmail_user.getText().toString();
			String password_user = inputPassword_user.getText().toString();
			

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email_user", email_user));
			params.add(new BasicNameValuePair("password_user", password_user));
			

			// getting user details by making HTTP request
			JSONObject json = jsonParser.makeHttpRequest(
					url_user_details, "POST", params);
			
			try{
				// Calling toString() on a null response throws, which is how a failed request is
				// detected. The popup is posted to the UI thread, but execution continues: getInt
				// below throws again and lands in the outer catch, which only prints it.
				json.toString();
			}catch(Exception e){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showPopup("Error de conexión", "No fue posible conectarse, por favor revisa tu conexión a internet...");
					}
				});
			}
			
			// json success tag
			try {
				int success = json.getInt(TAG_SUCCESS);
				
				// Only a success value of 1 reads the user array; any other value shows the
				// wrong-credentials popup.
				if (success == 1) {
					// successfully received user details
					JSONArray userObj = json.getJSONArray(TAG_USER); // JSON Array
					
					// get first user object from JSON Array
					JSONObject user = userObj.getJSONObject(0);
					
					// A missing key throws here and goes to the outer catch. In that case nothing
					// is saved and MainActivity is not started.
					User oneUser = new User(user.getString(TAG_ID_USER),
							user.getString(TAG_NAME_USER), 
							user.getString(TAG_PHONE_USER), 
							user.getString(TAG_EMAIL_USER),							
							user.getString(TAG_CITY_USER),
							user.getString(TAG_CREATED_AT) );
					
					//Puts all stuff in Shared Preferences for user
					// Saving to local preferences
					SharedPreferences userPreferences = getSharedPreferences(USER_DATA, MODE_PRIVATE); 
					// Runs on the background thread, so the synchronous commit() does not block
					// the UI. MainActivity starts only after the profile is written.
					userPreferences.edit()
						.putString(ID_USER,oneUser.getId_user())
						.putString(NAME_USER,oneUser.getName_user())
						.putString(PHONE_USER,oneUser.getPhone_user())
						.putString(EMAIL_USER,oneUser.getEmail_user())
						.putString(CITY_USER,oneUser.getCity_user())
						.putString(CREATED_AT_USER, oneUser.getCreated_at())
				        .commit();
					// Save login info if it is checked					
					if (chkRememberMe.isChecked()) {
						// Ticked: the typed credentials are saved for the next prefill in
						// onCreate.
						SharedPreferences loginPreferences = getSharedPreferences(SPF_NAME, MODE_PRIVATE); 
						loginPreferences.edit()
							.putString(USERNAME, inputEmail_user.getText().toString())
							.putString(PASSWORD, inputPassword_user.getText().toString())
							.commit();
					}else{
						// Unticked: any remembered credentials are dropped, so the next visit
						// starts with empty fields and an unchecked box.
						SharedPreferences loginPreferences = getSharedPreferences(SPF_NAME, MODE_PRIVATE);
						loginPreferences.edit().clear().commit();
					}
					// Intent to start main activity
					startActivity(new Intent(MainScreenActivity.this, MainActivity.class));
			        
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showPopup("Usuario y/o contraseña incorrectos", "Parece que tu contraseña o tu email son errados...");
						}
					});
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// Runs on the UI thread after every outcome, since doInBackground catches its own
			// exceptions. This means the blocking spinner always closes.
			pDialog.dismiss();						
		}
	}
	
}
