/*
 * Declares a single no-argument callback, synchEvent, returning nothing.
 */
package com.obleto.utils;

public interface SynchEventsAdapter {
    void synchEvent();
}
