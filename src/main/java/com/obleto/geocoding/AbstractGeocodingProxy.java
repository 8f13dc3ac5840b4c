/*
 * Base for geocoding requests that run off the UI thread and report through an AsynchEventAdapter.
 * The constructor stores the adapter and then calls initTask, where a subclass assigns task to its
 * own HttpGetter. That getter does the request in doInBackground, and its onProgressUpdate and
 * onPostExecute are forwarded to the adapter on the UI thread. execute hands the parameters to
 * that single task, so each proxy can run one request.
 */
package com.obleto.geocoding;

import android.os.AsyncTask;

import com.obleto.utils.AsynchEventAdapter;

public abstract class AbstractGeocodingProxy<Params, Progress, Result> {
	
	
	/**
	 * Base URL of the Google geocoding JSON service; subclasses append the query string.
	 */
	protected static final String GOOGLE_GEOCODER = "http://maps.googleapis.com/maps/api/geocode/json?";
	protected AbstractGeocodingProxy<Params, Progress, Result>.HttpGetter task;	
	private AsynchEventAdapter<Params, Progress, Result> event;
	
	protected abstract class HttpGetter extends AsyncTask<Params,Progress,Result>{
		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			event.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(Progress... values) {
			super.onProgressUpdate(values);
			event.onProgressUpdate(values);
		}
	}
	
	public AbstractGeocodingProxy(AsynchEventAdapter<Params, Progress, Result> event) {
		this.event=event;
		// initTask runs inside the superclass constructor, before any field initialisers of the
		// subclass have run.
		initTask();
	}
	
	protected abstract void initTask();
	
	/**
	 * Public method to execute the custom task
	 * @param params
	 */
	public void execute(Params... params){
		// A null array is ignored; a second call on the same proxy reaches an already-started
		// AsyncTask, which Android rejects with an exception.
		if(params!=null)
			this.task.execute(params);
	}
	
	
	

}
