// Stand-in for DJI MSDK v5 (simulated aircraft, not DJI code).
package com.cySdkyc.clx;

import android.app.Application;

// The real helper loads DJI's native runtime; the simulated aircraft needs none.
public class Helper {
    public static void install(Application application) {
    }
}
