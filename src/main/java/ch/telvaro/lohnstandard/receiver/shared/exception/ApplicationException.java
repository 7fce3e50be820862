package ch.telvaro.lohnstandard.receiver.shared.exception;

/**
 * Unchecked failure of the application that no caller is expected to handle.
 */
public class ApplicationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}
}
