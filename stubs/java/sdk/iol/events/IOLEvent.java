// Stand-in for the INFOnline measurement library (IOLSession): its event type, under the package the code imports.
package sdk.iol.events;

/** The measured events the app logs. */
public enum IOLEvent {
    ViewAppeared,
    ViewRefreshed,
    VideoPlay,
    VideoNext
}
