/*
 * Wraps a failure from the server API as a checked exception holding a numeric code and, where
 * given, the text it came from. The string constructor looks the text up in the table below,
 * ignoring case, to pick the code. The numeric constructor leaves the text empty. Callers read
 * both values through the two getters.
 */
package com.rennevo.privara.server.errors;

import ru.privara.gmlog.GMLog;

/**
 * Exception carrying a numeric code from the PRIVARA_* table and, when built from a server
 * string, that string as well.
 */
public class PrivaraError extends Exception {
    private static final long serialVersionUID = 4325235654758678553L;

    /**
     * Codes run from 0 to 8 with no gaps; PRIVARA_OK is 0, the value the location service tests
     * for success.
     */
    public static final int PRIVARA_OK = 0;
    public static final int PRIVARA_BAD_SERIAL = 1;
    public static final int PRIVARA_WRONG_INPUT_DATA = 2;
    public static final int PRIVARA_WRONG_LANGUAGE_PROVIDED = 3;
    public static final int PRIVARA_DATA_NOT_FOUND = 4;
    public static final int PRIVARA_INTERNAL_ERROR = 5;
    public static final int PRIVARA_BAD_HASH = 6;
    public static final int PRIVARA_CLIENT_ERROR = 7;
    public static final int PRIVARA_NO_CONNECTION_ERROR = 8;

    /**
     * Each text pairs with the code of the same suffix above, and mapErrorCode compares against
     * these ignoring case.
     */
    public static final String PRIVARA_STR_OK = "OK";
    public static final String PRIVARA_STR_BAD_SERIAL = "BadSerial";
    public static final String PRIVARA_STR_WRONG_INPUT_DATA = "WrongInputData";
    public static final String PRIVARA_STR_WRONG_LANGUAGE_PROVIDED = "WrongLanguageProvided";
    public static final String PRIVARA_STR_DATA_NOT_FOUND = "DataNotFound";
    public static final String PRIVARA_STR_INTERNAL_ERROR = "InternalError";
    public static final String PRIVARA_STR_BAD_HASH = "BadHash";
    public static final String PRIVARA_STR_CLIENT_ERROR = "ClientError";
    public static final String PRIVARA_STR_NO_CONNECTION_ERROR = "NoConnectionError";
    private int mErrorCode;
    private String mErrorString;

    public PrivaraError (int errCode) {
	this.mErrorCode = errCode;
	// Text is set to empty rather than left null, so after this constructor getErrorString never
	// returns null.
	mErrorString = "";
    }

    /**
     * The code is derived from the string; an unknown string maps to PRIVARA_INTERNAL_ERROR and a
     * null string to PRIVARA_NO_CONNECTION_ERROR.
     */
    public PrivaraError(String errString) {
	this.mErrorCode = mapErrorCode (errString);
	// The raw text is kept as given, including null or a different case, so getErrorString returns
	// what was passed in rather than the matching constant.
	this.mErrorString = errString;
    }

    public int getErrorCode () {
	return mErrorCode;
    }

    public String getErrorString () {
	return mErrorString;
    }

    /**
     * Matching ignores case, so "badhash" and "BadHash" both give PRIVARA_BAD_HASH.
     */
    private int mapErrorCode (String errorMessage) {
	if (errorMessage != null) {
	    // Checks run in table order and the first match returns; since the texts all differ, the
	    // order does not change the result.
	    if (errorMessage.equalsIgnoreCase(PRIVARA_STR_OK)) {
		return PRIVARA_OK;
	    }
	    if (errorMessage.equalsIgnoreCase(PRIVARA_STR_BAD_SERIAL)) {
		return PRIVARA_BAD_SERIAL;
	    }
	    if (errorMessage.equalsIgnoreCase(PRIVARA_STR_WRONG_INPUT_DATA)) {
		return PRIVARA_WRONG_INPUT_DATA;
	    }
	    if (errorMessage.equalsIgnoreCase(PRIVARA_STR_WRONG_LANGUAGE_PROVIDED)) {
		return PRIVARA_WRONG_LANGUAGE_PROVIDED;
	    }
	    if (errorMessage.equalsIgnoreCase(PRIVARA_STR_DATA_NOT_FOUND)) {
		return PRIVARA_DATA_NOT_FOUND;
	    }
	    if (errorMessage.equalsIgnoreCase(PRIVARA_STR_INTERNAL_ERROR)) {
		return PRIVARA_INTERNAL_ERROR;
	    }
	    if (errorMessage.equalsIgnoreCase(PRIVARA_STR_BAD_HASH)) {
		return PRIVARA_BAD_HASH;
	    }
	    if (errorMessage.equalsIgnoreCase(PRIVARA_STR_CLIENT_ERROR)) {
		return PRIVARA_CLIENT_ERROR;
	    }
	    if (errorMessage.equalsIgnoreCase(PRIVARA_STR_NO_CONNECTION_ERROR)) {
		return PRIVARA_NO_CONNECTION_ERROR;
	    }
	    // Reached only when no text matched; the unmatched text is logged as an error before
	    // falling back to the internal-error code.
	    GMLog.send_e("Privara API", "Unknown error message returned: " + errorMessage);
	    return PRIVARA_INTERNAL_ERROR;
	} else {
	    return PRIVARA_NO_CONNECTION_ERROR;
	}
    }
}
