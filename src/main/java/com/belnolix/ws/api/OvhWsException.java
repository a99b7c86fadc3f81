package com.belnolix.ws.api;

/**
 * Failure of a web service call, typed so the screens can pick a message.
 */
public class OvhWsException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Type {
		LoginFailed, InvalidArgument, Unavailable, BlockingOperation, ObjectNotFound, PermissionDenied, ServiceExpired,
		NonUniqObject, Forbidden, ObjectAlreadyExists,
		/** An HTTP status no other type stands for. */
		Unknown
	}

	private final Type type;

	public OvhWsException(Type type, String message) {
		super(message);
		this.type = type;
	}

	public OvhWsException(Type type, String message, Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	/**
	 * @param httpStatus
	 *            the status of the failed response, which gives the type
	 * @param message
	 *            the response body
	 */
	public OvhWsException(int httpStatus, String message) {
		super(message);
		this.type = typeOf(httpStatus);
	}

	private static Type typeOf(int httpStatus) {
		switch (httpStatus) {
		case 400:
			return Type.InvalidArgument;
		case 401:
			return Type.LoginFailed;
		case 403:
			return Type.Forbidden;
		case 404:
			return Type.ObjectNotFound;
		case 409:
			return Type.ObjectAlreadyExists;
		case 460:
			return Type.ServiceExpired;
		case 503:
			return Type.Unavailable;
		default:
			return Type.Unknown;
		}
	}

	public Type getType() {
		return type;
	}

}
