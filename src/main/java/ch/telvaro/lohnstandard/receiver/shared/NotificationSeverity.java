/*
 * Maps stored severity codes 1, 2 and 3 to INFO, WARNING and ERROR; fromInteger rejects null or
 * any other code with IllegalArgumentException.
 */
package ch.telvaro.lohnstandard.receiver.shared;

/**
 * Severity of a producer notification, stored in PRODUCERNOTIFICATION.SEVERITY.
 */
public enum NotificationSeverity {
	INFO(1), WARNING(2), ERROR(3);

	private final int code;

	private NotificationSeverity(int code) {
		this.code = code;
	}

	public static NotificationSeverity fromInteger(Integer code) {
		for (NotificationSeverity severity : values()) {
			if (code != null && severity.code == code.intValue()) {
				return severity;
			}
		}
		throw new IllegalArgumentException("Unknown notification severity " + code);
	}
}
