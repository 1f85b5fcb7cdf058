/*
 * Distinct activity request codes, 1000 to 1004, for telling apart results from the screens they
 * start.
 */
package tv.privotia.android.gui.util;

public class RequestCodes {
    public static final int REQUEST_CODE_WELCOME  = 1000;
    public static final int REQUEST_CODE_SLOT  = 1001;
    public static final int REQUEST_CODE_INVITE  = 1002;
    public static final int REQUEST_CODE_PROVIDER  = 1003;
    public static final int REQUEST_CODE_PRIVACY  = 1004;
}
