/*
 * Posts optional where, order-by, group-by and limit clauses to a fixed endpoint and reports the
 * outcome through an AsynchUserEventsAdapter. The adapter's pre- and post-execute hooks bracket
 * the request. The accepted or failed callback fires from the background step itself, before
 * onPostExecute. Data arrives only through onAcceptedRequest, as the whole reply serialized to a
 * string, and the task's own result is always null.
 */
package com.obleto.utils;

import android.os.AsyncTask;

import com.obleto.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllUserEvents extends AsyncTask<String, String, String> {

    // Creating JSON Parser object
    private JSONParser jsonParser;

    // success tag for json
    private static final String TAG_SUCCESS = "success";
    // url to get all user events
    private static String url_get_all_users_events = "http://api.example/get_all_user_events.php";

    private AsynchUserEventsAdapter adapter;

    /**
     * A clause left null is omitted from the request rather than sent empty.
     */
    private String where = null;
    private String order_by = null;
    private String group_by = null;
    private String limit = null;

    public GetAllUserEvents(String where, String order_by, String group_by, String limit, AsynchUserEventsAdapter adapter) {
        this.where = where;
        this.order_by = order_by;
        this.group_by = group_by;
        this.limit = limit;
        jsonParser = new JSONParser();
        this.adapter = adapter;
    }

    /**
     * Before starting background thread
     * notify the adapter
     * */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        adapter.onPreExecute();
    }

    /**
     * getting all the user events matching the given clauses
     * */
    @Override
    protected String doInBackground(String... args) {

        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (where != null) params.add(new BasicNameValuePair("where_clause", where));
        if (order_by != null) params.add(new BasicNameValuePair("order_by_clause_clause", order_by));
        if (group_by != null) params.add(new BasicNameValuePair("group_by_clause", group_by));
        if (limit != null) params.add(new BasicNameValuePair("limit_clause", limit));

        // getting JSON string from URL
        JSONObject json = jsonParser.makeHttpRequest(url_get_all_users_events, "POST", params);

        // Checking for SUCCESS TAG
        try {
            // A missing or non-integer success field throws here and is reported as a failed
            // request.
            int success = json.getInt(TAG_SUCCESS);

            // These adapter calls are made inside doInBackground, so they run on the worker
            // thread, not the UI thread.
            if (success == 1) {
                //  send back the users-events json object
                adapter.onAcceptedRequest(json.toString());
                return null;
            } else {
                adapter.onFailedRequest();
            }
        } catch (JSONException e) {
            adapter.onFailedRequest();
            e.printStackTrace();
        }

        return null;
    }

    /**
     * After completing background task
     * pass the result to the adapter
     * **/
    protected void onPostExecute(String file_url){
        super.onPostExecute(file_url);
        // Always receives null, since doInBackground returns nothing else; the data was already
        // delivered through onAcceptedRequest.
        adapter.onPostExecute(file_url);
    }
}
