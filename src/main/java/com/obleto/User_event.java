/*
 * Holds one user-reported event (category, place names, comment, picture flag and URL,
 * coordinates, time) and runs two background jobs on it. saveUserEvent starts CreateNewUserEvent,
 * which posts the fields to the create script. On a "1" success tag it asks the SynchEventsAdapter
 * to resync; otherwise it shows a toast. initBitmap starts GetImageFromURLTask, which downloads
 * the picture into the shared urlBitmap field and reports through an AsynchEventAdapterUrlTask.
 * Both inner classes read the enclosing instance's fields directly, so whatever the fields hold
 * when execute() runs is what gets sent or loaded.
 */
package com.obleto;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.obleto.utils.AsynchEventAdapter;
import com.obleto.utils.SynchEventsAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class User_event {
	
	/******************************************** COMMON ATTRIBUTES **********************************************/
	
String id_user, id_category, locality_user_event, sublocality_user_event, neighborhood_user_event, country_user_event,
city_user_event, comment_user_event, has_picture_user_event="0", url_picture_user_event=null, 
id_user_event, location_type_user_event, time_user_event;
/**
 * Boxed, so they may be null; String.valueOf then sends the text "null" for them in
 * CreateNewUserEvent.
 */
Double longitude_user_event, latitude_user_event;

/**
 * Callback for the picture download: the AsynchEventAdapter hooks wrap the task's lifecycle, and
 * onFailURLRequest is called when connecting, reading or decoding throws.
 */
interface AsynchEventAdapterUrlTask extends AsynchEventAdapter<Void, Void, Void> {
	public void onFailURLRequest();
}

/**
 * Copies every argument as given; id_user_event starts null and is only set through
 * setIdUserEvent, and urlBitmap stays null until a download finishes.
 */
public User_event(String id_user, String id_category, String locality_user_event,
		String sublocality_user_event, String neighborhood_user_event,
		String country_user_event, String city_user_event,
		String comment_user_event, String has_picture_user_event,
		String url_picture_user_event, String location_type_user_event,
		Double latitude_user_event, Double longitude_user_event,
		String time_user_event) throws MalformedURLException {
	super();
	this.id_user = id_user;
	this.id_category = id_category;
	this.locality_user_event = locality_user_event;
	this.sublocality_user_event = sublocality_user_event;
	this.neighborhood_user_event = neighborhood_user_event;
	this.country_user_event = country_user_event;
	this.city_user_event = city_user_event;
	this.comment_user_event = comment_user_event;
	this.has_picture_user_event = has_picture_user_event;
	this.url_picture_user_event = url_picture_user_event;
	this.location_type_user_event = location_type_user_event;
	this.longitude_user_event = longitude_user_event;
	this.latitude_user_event = latitude_user_event;
	this.time_user_event=time_user_event;
	id_user_event=null;
}

    public void setIdUserEvent(String id_user_event){
        this.id_user_event=id_user_event;
    }

/**
 * Starts a download only when a picture is flagged (any value other than "0"), a URL is present
 * and no bitmap has been loaded yet; otherwise it does nothing and fires no callbacks. A malformed
 * URL throws from the task constructor before anything runs.
 */
public void initBitmap(AsynchEventAdapterUrlTask event) throws MalformedURLException{
	if(!has_picture_user_event.equals("0")&&url_picture_user_event!=null&&urlBitmap==null){
		GetImageFromURLTask task=new GetImageFromURLTask(url_picture_user_event,event);
		task.execute();
	}
}

/**
 * Downloads the image at the URL into the enclosing event's urlBitmap, forwarding pre- and
 * post-execute to the adapter so the caller can show and then use the picture.
 */
class GetImageFromURLTask extends AsyncTask<Void, Void, Void> {
	private URL url;
	private AsynchEventAdapterUrlTask adapter;

	public GetImageFromURLTask(String src, AsynchEventAdapterUrlTask event) throws MalformedURLException {
		super();
		this.url = new URL(src);
		this.adapter=event;
	}
	
	public void setUrl(String src) throws MalformedURLException {
		this.url = new URL(src);
	}

	@Override
	protected void onPreExecute() {
		adapter.onPreExecute();
	}

	@Override
	protected void onPostExecute(Void result) {
		adapter.onPostExecute(result);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		if (url != null) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				// BitmapFactory.decodeStream returns null when the bytes are not a decodable
				// image, so urlBitmap can still be null after a reply that raised no exception.
				urlBitmap = BitmapFactory.decodeStream(input);
				input.close();
			} catch (Exception e) { // Catch the download exception
				e.printStackTrace();
				// Runs on the worker thread; onPostExecute still follows afterwards, so the
				// adapter sees both the failure call and the post-execute call.
				adapter.onFailURLRequest();
				Log.e("Exception", e.getMessage());
			} finally {
				// Disconnecting in finally releases the connection whether decoding succeeded or
				// threw.
				if (connection != null)
					connection.disconnect();
			}
		}
		return null;
	}

}

/**
 * Posts this event to url_create_user_event while the given dialog is shown, then tells the
 * adapter to resync only when the server reports success.
 */
class CreateNewUserEvent extends AsyncTask<String, String, String> {

    private ProgressDialog dialog;
    private SynchEventsAdapter adapter;

    public CreateNewUserEvent(ProgressDialog dialog, SynchEventsAdapter adapter) {
        this.dialog = dialog;
        this.adapter = adapter;
    }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

            @Override
            protected String doInBackground(String... args) {
                // Thirteen name/value pairs keyed by the server's field names, built from the
                // enclosing event's current fields.
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                // Building Parameters
                params.add(new BasicNameValuePair("id_user", id_user));
                params.add(new BasicNameValuePair("id_category", id_category));
                params.add(new BasicNameValuePair("locality_user_event", locality_user_event));
                params.add(new BasicNameValuePair("sublocality_user_event", sublocality_user_event));
                params.add(new BasicNameValuePair("neighborhood_user_event", neighborhood_user_event));
                params.add(new BasicNameValuePair("country_user_event", country_user_event));
                params.add(new BasicNameValuePair("city_user_event", city_user_event));
                params.add(new BasicNameValuePair("comment_user_event", comment_user_event));
                params.add(new BasicNameValuePair("has_picture_user_event", has_picture_user_event));
                params.add(new BasicNameValuePair("url_picture_user_event", url_picture_user_event));
                params.add(new BasicNameValuePair("location_type_user_event", location_type_user_event));
                params.add(new BasicNameValuePair("longitude_user_event", String.valueOf(longitude_user_event)));
                params.add(new BasicNameValuePair("latitude_user_event", String.valueOf(latitude_user_event)));

                // sending the event data through a POST request
                JSONObject json = jsonParser.makeHttpRequest(url_create_user_event,
                        "POST", params);

                // String.valueOf keeps this log line from throwing when the request returned null.
                Log.d("Create Response", String.valueOf(json));

                // check json success tag
                try {
                    // The success tag is turned into text, e.g. 1 gives "1"; a null reply or a
                    // missing or non-integer tag throws, is caught, and falls through to return
                    // null.
                    return String.valueOf(json.getInt(TAG_SUCCESS));

                } catch (Exception e) {
                    e.printStackTrace();
                }


                    return null;

	    }

        /**
         * After completing background task Dismiss the progress dialog;
         * only a saved event has the list synched
         * **/
        protected void onPostExecute(String success) {
            // dismiss the dialog once the event is sent
            dialog.dismiss();
            // Putting the literal on the left keeps a null result from throwing; null, "0" or any
            // other value shows the failure toast using the dialog's context.
            if ("1".equals(success))
                adapter.synchEvent();
            else
                Toast.makeText(dialog.getContext(), "No se pudo guardar el incidente", Toast.LENGTH_LONG).show();

        }
    }

public String getId_user() {
	return id_user;
}
public void setId_user(String id_user) {
	this.id_user = id_user;
}
public String getId_category() {
	return id_category;
}
public void setId_category(String id_category) {
	this.id_category = id_category;
}
public String getLocality_user_event() {
	return locality_user_event;
}
public void setLocality_user_event(String locality_user_event) {
	this.locality_user_event = locality_user_event;
}
public String getSublocality_user_event() {
	return sublocality_user_event;
}
public void setSublocality_user_event(String sublocality_user_event) {
	this.sublocality_user_event = sublocality_user_event;
}
public String getNeighborhood_user_event() {
	return neighborhood_user_event;
}
public void setNeighborhood_user_event(String neighborhood_user_event) {
	this.neighborhood_user_event = neighborhood_user_event;
}
public String getCountry_user_event() {
	return country_user_event;
}
public void setCountry_user_event(String country_user_event) {
	this.country_user_event = country_user_event;
}
public String getCity_user_event() {
	return city_user_event;
}
public void setCity_user_event(String city_user_event) {
	this.city_user_event = city_user_event;
}
public String getComment_user_event() {
	return comment_user_event;
}
public void setComment_user_event(String comment_user_event) {
	this.comment_user_event = comment_user_event;
}
public String getHas_picture_user_event() {
	return has_picture_user_event;
}
public void setHas_picture_user_event(String has_picture_user_event) {
	this.has_picture_user_event = has_picture_user_event;
}
public String getUrl_picture_user_event() {
	return url_picture_user_event;
}
public void setUrl_picture_user_event(String url_picture_user_event) {
	this.url_picture_user_event = url_picture_user_event;
}
public String getLocation_type_user_event() {
	return location_type_user_event;
}
public void setLocation_type_user_event(String location_type_user_event) {
	this.location_type_user_event = location_type_user_event;
}
public Double getLongitude_user_event() {
	return longitude_user_event;
}
public void setLongitude_user_event(Double longitude_user_event) {
	this.longitude_user_event = longitude_user_event;
}
public Double getLatitude_user_event() {
	return latitude_user_event;
}
public void setLatitude_user_event(Double latitude_user_event) {
	this.latitude_user_event = latitude_user_event;
}
public String getTime_user_event() {
	return time_user_event;
}
public void setTime_user_event(String time_user_event) {
	this.time_user_event = time_user_event;
}


	/******************************************** SYNCH ATRIBUTES **********************************************/



	Bitmap urlBitmap=null;

    /**
     * Each call builds a new task, because an AsyncTask instance can only be executed once.
     */
    public void saveUserEvent(ProgressDialog dialog, SynchEventsAdapter adapter){
        new CreateNewUserEvent(dialog,adapter).execute();
    }

// JSON element ids from response of php script:
private static final String TAG_SUCCESS = "success";


// url to create new user_event
private static String url_create_user_event = "http://events.example/create_user_event.php";

// JSON Parser instance
JSONParser jsonParser = new JSONParser();

/**
 * Lists the sent fields and the parser; id_user_event, time_user_event and urlBitmap are left out.
 */
@Override
public String toString() {
	return "User_event [id_user=" + id_user + ", id_category="
			+ id_category + ", locality_user_event=" + locality_user_event
			+ ", sublocality_user_event=" + sublocality_user_event
			+ ", neighborhood_user_event=" + neighborhood_user_event
			+ ", country_user_event=" + country_user_event
			+ ", city_user_event=" + city_user_event + ", comment_user_event="
			+ comment_user_event + ", has_picture_user_event="
			+ has_picture_user_event + ", url_picture_user_event="
			+ url_picture_user_event + ", location_type_user_event="
			+ location_type_user_event + ", longitude_user_event="
			+ longitude_user_event + ", latitude_user_event="
			+ latitude_user_event + ", jsonParser=" + jsonParser + "]";
}


}
