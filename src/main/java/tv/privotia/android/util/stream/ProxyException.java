/*
 * Checked exception that carries an error type code and an optional service name; the user-facing
 * German text is chosen from the type each time it is asked for. getLocalizedMessage() and
 * toString() both return getMessage(), so every way of printing shows the same text. Neither
 * constructor passes a detail message to the superclass, so the text depends only on type and
 * serviceName, and a type outside 0 to 4 gets the generic default text.
 */
package tv.privotia.android.util.stream;

public class ProxyException extends Exception {

	public static final int SERVICE_NOT_CONNECTED = 0;
	public static final int SERVICE_NOT_FOUND = 1;
	public static final int BLUETOOTH_NOT_FOUND = 2;
	public static final int SERVICE_EXCEPTION = 3;
	public static final int SERVICE_TIMEOUT = 4;
	/**
	 * Expected to be one of the constants above; any other value falls to the default message.
	 */
	public int type;
	/**
	 * May be null; it is inserted only into the SERVICE_NOT_CONNECTED and SERVICE_TIMEOUT texts,
	 * and the other types ignore it.
	 */
	public String serviceName;

	public ProxyException(final int type) {
		this.type = type;
	}

	public ProxyException(final int type, final String serviceName) {
		this.type = type;
		this.serviceName = serviceName;
	}

	@Override
	public String getLocalizedMessage() {
		return getMessage();
	}

	@Override
	public String getMessage() {
		// Each case with a service name has a matching text without one, so a null serviceName
		// still gives a complete sentence.
		switch (type) {
		case SERVICE_NOT_CONNECTED:
			if (serviceName != null) {
				return "StreamLink Desktop wurde auf " + serviceName + " gefunden, es konnte aber keine Verbindung aufgebaut werden. Sind die Bluetooth-Rechte richtig eingestellt?";
			}
			return "StreamLink Desktop wurde gefunden, es konnte aber keine Verbindung aufgebaut werden. Sind die Bluetooth-Rechte richtig eingestellt?";
		case SERVICE_NOT_FOUND:
			return "StreamLink Desktop wurde nicht gefunden. Ist die Software auf dem PC installiert und wurde Sie gestartet?";
		case BLUETOOTH_NOT_FOUND:
			return "Es konnte kein PC mit Bluetooth gefunden werden. Ist der PC eingeschaltet und Bluetooth sichtbar?";
		case SERVICE_EXCEPTION:
			return "StreamLink Desktop konnte keine Verbindung zum Internet aufbauen. Ist der PC mit dem Internet verbunden";
		case SERVICE_TIMEOUT:
			if (serviceName != null) {
				return "Es konnte keine Verbidnung zum StreamLink Desktop auf " + serviceName
						+ " hergestellt werden. Bitte stoppe und starte erst das Bluetooth Gerät und dann StreamLink Desktop";
			}
			return "Es konnte keine Verbidnung zum StreamLink Desktop hergestellt werden. Bitte stoppe und starte erst das Bluetooth Gerät und dann StreamLink Desktop";
		default:
			return "Es konnte keine Verbindung zum StreamLink Desktop aufgebaut werden";
		}
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
