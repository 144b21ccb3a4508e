/*
 * Checked exception that the task import raises when an exchange file has the wrong layout,
 * version or device id. readData shows its message in a toast.
 */
package com.belderex.yanote.share;

public class ShareException extends Exception {
	private static final long serialVersionUID = 7109653953590718977L;

	public ShareException() {
		super();
	}

	public ShareException(String detailMessage) {
		super(detailMessage);
	}

	public ShareException(Throwable throwable) {
		super(throwable);
	}

	public ShareException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
