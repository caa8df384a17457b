/*
 * Callback for ad lifecycle and action events: onPsmAdEvent receives one of the integer codes
 * declared here along with the ad's parameters.
 */
package psm.advertising.androidsdk;

public interface PsmAdEventsListener {

	public static final int IMPRESSION = 100;

	public static final int RESPONSE = 200;

	public static final int ERROR = 300;

	public static final int CLOSE = 400;

	public static final int CHANGE_SIZE = 500;

	public static final int RESIZE = 600;

	public static final int EXPAND = 700;

	public static final int SEND_SMS = 800;

	public static final int SAVE_IMAGE = 900;

	/**
	 * The action codes from 900 up step by 10, unlike the steps of 100 before them.
	 */
	public static final int OPEN_URL = 910;

	public static final int CALENDAR_EVENT = 920;

	public static final int PLAY_VIDEO = 930;

	public static final int DIAL_NUMBER = 940;

	/**
	 * event
	 *
	 * @param eventType    eventType.
	 * @param psmAdParameters parameters.
	 */
	public void onPsmAdEvent(final int eventType, final PsmAdParameters psmAdParameters);

}
