/*
 * Wraps creating and starting a user-events request task.
 */
package com.obleto.utils;

public class Utils {

    public void doAllUserEventsRequest(String where, String order_by, String group_by, String limit, AsynchUserEventsAdapter adapter){
        // send POST request for data
        GetAllUserEvents getUsers = new GetAllUserEvents(where,order_by,group_by,limit,adapter);
        // A new task is built for every call because an AsyncTask instance can be executed only
        // once.
        getUsers.execute();
    }
}
