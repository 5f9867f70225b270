/*
 * Kinds of analytics events an implementation reports, each described by plain strings, from cast
 * devices seen to playback actions, screens and errors.
 */
package com.peltemex.musicplayer.analytics;

/**
 * The analytics events the app reports.
 */
public interface ITracking {

    /**
     * The device is described by its model name and manufacturer.
     */
    void LogEventTV(String modelName, String manufacturer);

    void LogEventPlaback(String title, String action);

    void LogEventScreen(String screenName);

    void LogEventClick(String eventName);

    void LogEventSelection(String eventName);

    void LogEventError(String message);

    void LogException(String exception);
}
