/*
 * Stand-in for the K9 application base class of the mail library this app was built on; that
 * library is not served by any registry. It holds only what XGateApplication uses: the shared
 * static application.
 */
package com.fsck.k9;

import android.app.Application;

public class K9 extends Application {
    public static Application app = null;
}
