package fr.solmedex.common.lm.exception;

import fr.solmedex.common.lm.model.ErrorCodes;

import java.util.IllegalFormatException;

/**
 * Custom API Exception.
 */
public class LicenseException extends RuntimeException {

	/**
	 * Defaults to TECHNICAL so the message-only constructors, which never set it, still report a
	 * code.
	 */
	private ErrorCodes code = ErrorCodes.TECHNICAL;

	/**
	 * Starts empty rather than null; only the constructors taking format parameters replace it.
	 */
	private String[] paramErrorCodes = new String[0];

	/**
	 * Constructor.
	 */
	public LicenseException() {
		this(ErrorCodes.TECHNICAL);
	}

	/**
	 * Constructor.
	 *
	 * @param errorCode error code
	 */
	public LicenseException(final ErrorCodes errorCode) {
		super(errorCode.getLabel());
		code = errorCode;
	}

	public LicenseException(final ErrorCodes errorCode, final Throwable cause) {
		super(errorCode.getLabel(), cause);
		code = errorCode;
	}

	/**
	 * Constructor.
	 *
	 * @param errorCode    error code
	 * @param paramCauses  exception causes
	 * @param paramErrCode code erreur formaté a insérer dans le message
	 */
	public LicenseException(final ErrorCodes errorCode, final Throwable paramCauses, final String... paramErrCode) {
		// The message must be built in the super call, so formatting goes through a static helper.
		super(format(errorCode, paramErrCode), paramCauses);
		code = errorCode;
		paramErrorCodes = paramErrCode;
	}

	/**
	 * Constructor.
	 *
	 * @param errorCode    error code
	 * @param paramErrCode code erreur formaté a inséré dans le message
	 */
	public LicenseException(final ErrorCodes errorCode, final String... paramErrCode) {
		super(format(errorCode, paramErrCode));
		code = errorCode;
		paramErrorCodes = paramErrCode;
	}

	/**
	 * Constructor.
	 *
	 * @param cause cause
	 */
	public LicenseException(final Throwable cause) {
		this(ErrorCodes.TECHNICAL, cause);
	}

	/**
	 * Gets code.
	 *
	 * @return value of code
	 */
	public ErrorCodes getCode() {
		return code == null ? ErrorCodes.TECHNICAL : code;
	}

	/**
	 * Gets paramErrorCodes.
	 *
	 * @return value of paramErrorCodes
	 */
	public String[] getParamErrorCodes() {
		return paramErrorCodes;
	}

	/**
	 * Permet de formater message d'erreur.
	 *
	 * @param errorCode code erreur formmaté
	 * @param params    parametre de code erreur
	 * @return message of code error formmated
	 */
	private static String format(final ErrorCodes errorCode, final String... params) {
		try {
			// The cast spreads the parameters as separate format arguments. For example,
			// FUNCTIONAL ("%s") with {"x"} gives "x". Extra parameters are ignored when the label
			// has no placeholder.
			return String.format(errorCode.getLabel(), (Object[]) params);
		} catch (final IllegalFormatException ife) {
			// A missing argument throws, so FUNCTIONAL with no parameters yields the literal "%s".
			return errorCode.getLabel();
		}
	}

	/**
	 * Keeps code TECHNICAL and the parameters empty.
	 */
	public LicenseException(final String message, final Throwable throwable) {
		super(message, throwable);
	}

	public LicenseException(final String message) {
		super(message);
	}
}
