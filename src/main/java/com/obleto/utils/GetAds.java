/*
 * Fetches the ad list in the background by posting the current time to a fixed endpoint and
 * turning the JSON reply into Ad objects. The caller's adapter is told before the request starts,
 * and it receives the list, or null, once the task finishes. Every Ad is built with the same
 * callback function, and only the final one is flagged true.
 */
package com.obleto.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.obleto.Ad;
import com.obleto.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background Async Task to Load all ads by making HTTP Request
 * */
public class GetAds extends AsyncTask<Void, Void, List<Ad>> {

    /**
     * Sent unchanged as the current_time POST parameter.
     */
    private String currentDate;

    // success tag for json
    private static final String TAG_SUCCESS = "success";
    // url to get all ads list
    private static final String getAds_url = "http://api.example/get_ads.php";


    /**
     * Its start and result hooks are called from AsyncTask's UI-thread steps.
     */
    private AsynchEventAdapter<Void, Void, List<Ad>> adapter;
    /**
     * Handed unchanged to every Ad constructed from the reply.
     */
    private Ad.CallbackSetAdFunction function;

    //  set adapter for ads request
    public GetAds(AsynchEventAdapter<Void, Void, List<Ad>> adapter
            , String currentDate
            , Ad.CallbackSetAdFunction function) {
        this.adapter = adapter;
        this.currentDate = currentDate;
        this.function = function;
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
     * getting All ads from url
     * */
    @Override
    protected List<Ad> doInBackground(Void... args) {

        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("current_time", currentDate));

        // getting JSON string from URL
        JSONParser jsonParser = new JSONParser();
        JSONObject json = jsonParser.makeHttpRequest(getAds_url, "POST", params);

        // Check your log cat for JSON response
        Log.d("ADSSSSSSS", json.toString());

        // Checking for SUCCESS TAG
        try {
            int success = json.getInt(TAG_SUCCESS);

            // Any success value other than 1 skips parsing and falls through to the null return.
            if (success == 1) {
                // ads found-we need to set list<Ad>
                JSONArray jSonAds = json.getJSONArray("ads");
                List<Ad> ads = new ArrayList<>(jSonAds.length());
                for (int i = 0; i < jSonAds.length(); i++) {
                    // Only the last element gets true: with three ads, indices 0 and 1 get false
                    // and index 2 gets true. An empty array yields an empty list, not null.
                    if (i == jSonAds.length() - 1){
                        ads.add(new Ad(jSonAds.getJSONObject(i), function, true));
                        continue;
                    }
                    ads.add(new Ad(jSonAds.getJSONObject(i), function, false));
                }
                return ads;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null reaches the adapter both when the server reports no success and when the reply
        // cannot be parsed, so the two cases look the same to it.
        return null;
    }

    /**
     * After completing background task
     * pass result to the adapter
     *
     * */
    protected void onPostExecute(List<Ad> ad_list) {
        // pass result to the adapter callback
        super.onPostExecute(ad_list);
        adapter.onPostExecute(ad_list);

    }
}
