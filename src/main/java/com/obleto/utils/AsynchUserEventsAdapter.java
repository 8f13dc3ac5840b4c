/*
 * Adds accepted and failed request callbacks to the all-string adapter contract.
 */
package com.obleto.utils;

public interface AsynchUserEventsAdapter extends AsynchEventAdapter<String, String, String> {
    void onAcceptedRequest(String result);
    void onFailedRequest();
}
