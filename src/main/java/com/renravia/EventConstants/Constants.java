/*
 * Shared analytics event names, plus the request code used when asking for file-write permission.
 */
package com.renravia.EventConstants;

public class Constants {
    public static final String REGISTER_CLICK ="registerClick";
    public static final String LOGIN_SUCCESS ="loginSuccess";
    public static final String LOGIN_ERROR ="loginError";
    public static final String RESET_CLICK ="resetClick";
    public static final int PERMISSIONS_REQUEST_WRITE_FILE = 1;
}
