package com.obleto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-up screen. It validates the form, posts it to url_create_user and then logs the new user in
 * with the same email and password, storing the session in the USER_DATA preferences.
 */
public class NewUserActivity extends Activity {

	EditText inputName_user;
	EditText inputPhone_user;
	EditText inputCity_user;
	EditText inputEmail_user;
	EditText inputPassword_user;
	EditText inputPassword_user_2;
	private ProgressDialog pDialog;
	// JSON parser class
	JSONParser jsonParser = new JSONParser();
	// url to create new user
	private static String url_create_user = "https://backend.example/create_user.php";
	// JSON Node names
	private static final String TAG_SUCCESS = "success";
	// user details
	private static final String TAG_USER = "user";
	/**
	 * Field names read from the JSON user object returned by url_user_details.
	 */
	private static final String TAG_ID_USER = "id_user";
	private static final String TAG_NAME_USER = "name_user";
	private static final String TAG_PHONE_USER = "phone_user";
	private static final String TAG_EMAIL_USER = "email_user";
	private static final String TAG_CITY_USER = "city_user";
	private static final String TAG_CREATED_AT = "created_at";
	// url to get user log in
	private static final String url_user_details = "https://backend.example/get_user_log_in.php";

	/**
	 * Preference file and keys the session is written under. Renaming any of them changes the keys
	 * that get stored.
	 */
	private static final String USER_DATA = "userData";
	private static final String ID_USER = "idUser";
	private static final String NAME_USER = "username";
	private static final String PHONE_USER = "phoneUser";
	private static final String EMAIL_USER = "emailUser";
	private static final String CITY_USER = "cityUser";
	private static final String CREATED_AT_USER = "createdAtUser";

	// popups para mostrar mensajes de alerta
	private void showPopup(String title, String result) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title).setMessage(result).show();
	}

	// verificar un drreccion de correo electronico valido
	public final static boolean isValidEmail(CharSequence target) {
		// A null address counts as invalid instead of reaching the matcher.
		if (target == null)
			return false;
		else
			return Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();

	}	
	// devuelve la vista que tiene el foco
	public View myCurrentFocus() {
		return getCurrentFocus();
	}

	//verificar cuando un campo esta vacio
	public boolean verificarLongitud(String campo) {
		// campo must not be null. The result is true only if some non-whitespace character
		// remains, so "   " is false.
		if (campo.trim().length() != 0) {
			return true;
		} else {
			return false;

		}
	}
		
	//retornar un objeto de constructor de alerta
	protected AlertDialog.Builder getAlertDialogBuilder() {
	    return new AlertDialog.Builder(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_user);
		//Eliminar el login 
		SharedPreferences userPreferences=getSharedPreferences(USER_DATA, MODE_PRIVATE);
		// Opening this screen always wipes any stored session. It is filled again only after
		// GetUserDetails succeeds.
		userPreferences.edit().clear().commit();
		inputName_user = (EditText) findViewById(R.id.inputName_user);
		inputPhone_user = (EditText) findViewById(R.id.inputPhone_user);
		inputCity_user = (EditText) findViewById(R.id.inputCity_user);
		inputEmail_user = (EditText) findViewById(R.id.inputEmail_user);
		inputPassword_user = (EditText) findViewById(R.id.inputPassword_user);
		// / tomar la confirmacion de la contraseña
		inputPassword_user_2 = (EditText) findViewById(R.id.inputPassword_user_2);

		// boton para continuar
		Button btnCreateUser = (Button) findViewById(R.id.btnCreateuser);

		// Escucha del boton para crear un nuevo usuario
		btnCreateUser.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				
				// Checks run in this order and stop at the first failure, each with its own popup.
				// The password fields are not blank-checked here; only their length is.
				if(	verificarLongitud(inputName_user.getText().toString()) &&
					verificarLongitud(inputPhone_user.getText().toString()) &&
					verificarLongitud(inputCity_user.getText().toString()) &&
					verificarLongitud(inputEmail_user.getText().toString())){
					
						if (isValidEmail(inputEmail_user.getText().toString())) {
							// Length is 8 to 20 inclusive and counts every character, spaces too.
							// 7 is rejected, 20 is accepted.
							if((inputPassword_user.getText().toString().length()>=8)&&
							   inputPassword_user.getText().toString().length()<=20)
							{
								if(inputPassword_user.getText().toString().equals(inputPassword_user_2.getText().toString()))
								{
									// The request is sent only when every check above has passed.
									new CreateNewUser().execute();	
								}
								else
								showPopup("Las contraseñas no coinciden", "Tus contraseñas no coinciden...");
							}
							else
								showPopup("Longitud de contraseña incorrecta", "Ooops! tu contraseña no puede exceder los 20 caracteres, ni ser menor a 8 caracteres");

						}	
						else
							showPopup("Email no valido", "Tu dirección de correo no luce muy bien :(");					
				}	
				else
					showPopup("Campos incompletos", "Debes completar todos los campos!");
			}
		});
	}

	
	/**
     * Background tarea asincrona para crear un nuevo usuario
     */
	class CreateNewUser extends AsyncTask<String, String, String> {
		// this task's own dialog: the login task started on success puts its own in pDialog
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(NewUserActivity.this);
			pDialog.setMessage("Creating user..");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
			dialog = pDialog;
		}

		@Override
		protected String doInBackground(String... args) {
			String name_user = inputName_user.getText().toString();
			String phone_user = inputPhone_user.getText().toString();
			String city_user = inputCity_user.getText().toString();
			String email_user = inputEmail_user.getText().toString();
			String password_user = inputPassword_user.getText().toString();

			// construir parametros
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// These names are the POST form fields the create script receives.
			params.add(new BasicNameValuePair("name_user", name_user));
			params.add(new BasicNameValuePair("phone_user", phone_user));
			params.add(new BasicNameValuePair("city_user", city_user));
			params.add(new BasicNameValuePair("email_user", email_user));
			params.add(new BasicNameValuePair("password_user", password_user));
			// mandar la peticion al servidor con los parametros y guardar el
			// resultado	
			JSONObject json = jsonParser.makeHttpRequest(url_create_user,
					"POST", params);
			try {		
				// No answer, or a missing or non-integer "success", throws, which is only logged.
				// Nothing is shown and the progress dialog is closed in onPostExecute.
				int success=json.getInt(TAG_SUCCESS);	
				// 2 means the email is already registered and 1 means the user was created. Any
				// other value only closes the progress dialog.
				if(success==2){
					//si ya existe un usuario con ese email se muestra un mensaje de alerta.
					runOnUiThread(new Runnable() {
						public void run() {
							showPopup("Ya existe un usuario con esa dirección de correo",
									"Ooops!, solo puede haber un usuario por dirección de correo.");					
						}			 
					});	
				}else if(success==1){
					
					runOnUiThread(new Runnable() {
						public void run() {
							//cerrar barra de progreso
							pDialog.dismiss();
							// The login task is started from the UI thread, as AsyncTask.execute
							// requires. Its onPreExecute replaces pDialog with a new dialog, which
							// only the login task closes.
							new GetUserDetails().execute();
						}			 
					});	
					View view = LayoutInflater.from(NewUserActivity.this).inflate(R.layout.thanks_view, null);
					// The builder is only configured here. create() and show() run on the UI
					// thread below.
					final AlertDialog.Builder builder = getAlertDialogBuilder();
				
					// confirmar popup
					builder.setMessage("Gracias")
					
							.setView(view)
							.setCancelable(false)
							// si selecciono Ok
							.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
								// The dialog is not cancelable, so this button is the only way
								// out. It opens MainActivity and closes this screen.
								public void onClick(DialogInterface dialog,int id) {
									// volver a la actividad principal
									Intent i = new Intent(getApplicationContext(),MainActivity.class);
									startActivity(i);
									// cerrar esta actividad
									finish();
								}
							});
					runOnUiThread(new Runnable() {
						public void run() {
							// crear alert dialog
							AlertDialog alert = builder.create();
							// mostrar dialog
							alert.show();	
						}
					});
				}	
			 }catch (Exception e){
				  e.printStackTrace();
			    }	
			 
			 return null;
			}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog once done
			dialog.dismiss();
		}
		}// fin de createNewUser
	
	/**
	 * Background Async Task to Get user log in
	 * */
	class GetUserDetails extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(NewUserActivity.this);
			pDialog.setMessage("Entrando..");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * getting user log in
		 * */
		protected String doInBackground(String... args) {
			// Uses the same email and password that were just submitted for creation.
			String email_user = inputEmail_user.getText().toString();
			String password_user = inputPassword_user.getText().toString();
			// building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email_user", email_user));
			params.add(new BasicNameValuePair("password_user", password_user));
			// getting user details by making HTTP request
			JSONObject json = jsonParser.makeHttpRequest(url_user_details,
					"POST", params);

			// OBTENER ARREGLO DE DATOS DEL USUARIO
			try {
				// verificar SUCCESS tag
				int success = json.getInt(TAG_SUCCESS);
				// Only 1 is handled. On any other value the session stays empty after the clear in
				// onCreate.
				if (success == 1) {
					// el usuario existe
					JSONArray user_obj = json.getJSONArray(TAG_USER); // JSON
																		// Array
					// tomar el primer usuario del arreglo
					JSONObject user = user_obj.getJSONObject(0);
					// crear el objeto para obtener los datos del usuario
					User oneUser = new User(user.getString(TAG_ID_USER),
							user.getString(TAG_NAME_USER),
							user.getString(TAG_PHONE_USER),
							user.getString(TAG_EMAIL_USER),
							user.getString(TAG_CITY_USER),
							user.getString(TAG_CREATED_AT));
					// crear los datos de sesion del usuario una vez exista
					SharedPreferences userPreferences=getSharedPreferences(USER_DATA, MODE_PRIVATE);
					// Written only when all six fields exist. A missing one throws JSONException
					// before commit, so nothing is stored.
					userPreferences.edit().putString(ID_USER,oneUser.getId_user())
										.putString(NAME_USER,oneUser.getName_user())
										.putString(PHONE_USER,oneUser.getPhone_user())
										.putString(EMAIL_USER,oneUser.getEmail_user())
										.putString(CITY_USER,oneUser.getCity_user())
										.putString(CREATED_AT_USER,oneUser.getCreated_at()).commit();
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
			// dismiss the dialog once got all details
			pDialog.dismiss();

		}

	}// fin de get user details

}// fin de la clase
