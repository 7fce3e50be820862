package ch.telvaro.lohnstandard.receiver.shared;

/**
 * State of a declaration as reported to its sender, stored in SALARYDECLARATION.STATE.
 */
public enum ExternalState {
	RECEIVED(1), ACCEPTED(2), REJECTED(3);

	private final int code;

	private ExternalState(int code) {
		this.code = code;
	}

	public static ExternalState fromInteger(Integer code) {
		for (ExternalState state : values()) {
			if (code != null && state.code == code.intValue()) {
				return state;
			}
		}
		throw new IllegalArgumentException("Unknown external state " + code);
	}
}
