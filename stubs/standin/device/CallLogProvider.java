/*
 * Stand-in for the phone's call log provider (authority "call_log"): the calls table with the
 * CallLog.Calls columns the app reads.
 */
package standin.device;

import android.net.Uri;

public class CallLogProvider extends TableProvider {

    public static final String AUTHORITY = "call_log";

    @Override
    protected String[] schema() {
        return new String[]{"CREATE TABLE calls (_ID INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " duration INTEGER, type INTEGER, \"new\" INTEGER, name TEXT)"};
    }

    @Override
    protected String table(Uri uri) {
        return "calls";
    }
}
