/*
 * Checked exception SmbClient throws when smbclient output shows a login, access or name failure.
 */
package com.zaldavex.vps.neighborhood;

public class AccessDenyException extends Exception
{
	public final static int ERROR_KIND_1=1;
	public final static int ERROR_KIND_2=2;
	public final static int ERROR_KIND_3=3;
	public AccessDenyException(String message)
	{
		super(message);
	}
}
