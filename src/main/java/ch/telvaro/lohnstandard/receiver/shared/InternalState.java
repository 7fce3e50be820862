package ch.telvaro.lohnstandard.receiver.shared;

/**
 * Processing states of a declaration as stored in INTERNALSTATE.STATE.
 */
public enum InternalState {
	READYFORPROCESSING(40), PROCESSED(50), REMOVED(60);

	private final int code;

	private InternalState(int code) {
		this.code = code;
	}

	/**
	 * @return the state stored under this code, null for a code of no state listed here
	 */
	public static InternalState create(Integer code) {
		for (InternalState state : values()) {
			if (code != null && state.code == code.intValue()) {
				return state;
			}
		}
		return null;
	}

	public Integer toInteger() {
		return code;
	}
}
