/*
 * Installs Helper in attachBaseContext, which runs before onCreate, and only afterwards
 * initializes InspectionRuntime with this application instance.
 */
package lv.sybevex.poleinspection

import android.app.Application
import android.content.Context
import com.cySdkyc.clx.Helper
import lv.sybevex.poleinspection.runtime.InspectionRuntime

class PoleInspectionApp : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        Helper.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        InspectionRuntime.initialize(this)
    }
}
