package com.rennevo.privara.xml;

/**
 * Error code and message that every service reply carries; the typed replies extend it.
 */
public class ServiceResponseMessage {

	/**
	 * Stays 0 until a reply sets it, and the message stays null.
	 */
	private int mErrorCode;
	private String mErrorMessage;

	public void setErrorCode(int errorCode) {
		this.mErrorCode = errorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.mErrorMessage = errorMessage;
	}

}
