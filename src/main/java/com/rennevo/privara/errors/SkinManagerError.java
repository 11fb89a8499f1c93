/*
 * Checked exception carrying one integer code, set in the constructor and read back through
 * getErrorCode; three constants predefine codes 0 to 2.
 */
package com.rennevo.privara.errors;

public class SkinManagerError extends Exception
{

	private static final long serialVersionUID = 4325235654758678553L;
	public static final int SKINMANAGER_FILENOTEXISTS = 0;
	public static final int SKINMANAGER_SKINFILEWRONG = 1;
	public static final int SKINMANAGER_ENTRYNOTEXISTS = 2;

	private int mErrorCode;
	public SkinManagerError(int aErrorCode)
	{		
		mErrorCode = aErrorCode;
	}
	public int getErrorCode() {return mErrorCode;};
}
