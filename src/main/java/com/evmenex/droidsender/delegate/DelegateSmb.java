package com.evmenex.droidsender.delegate;

/**
 * Holds the SMB host being browsed. Its cwd is the current share folder, as an smb:// URL that
 * ends with '/'.
 */
public class DelegateSmb {
	public static Global.DeviceObj currentHost = null;
}
