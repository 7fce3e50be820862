package ch.telvaro.lohnstandard.receiver.shared.exception;

/**
 * A requested record does not exist; the services report it to their clients as a fault.
 */
public class NotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotFoundException() {
	}

	public NotFoundException(String message) {
		super(message);
	}
}
