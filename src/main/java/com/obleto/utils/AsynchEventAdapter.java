/*
 * Callback contract mirroring AsyncTask's hooks, typed by params, progress and result.
 */
package com.obleto.utils;

public interface AsynchEventAdapter<Params, Progress, Result> {
    void onPreExecute();
    void onPostExecute(Result result);
    void onProgressUpdate(Progress... progress);
}
