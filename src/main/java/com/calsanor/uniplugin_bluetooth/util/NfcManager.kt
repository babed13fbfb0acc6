/*
 * Global holder for a JS callback and the current Activity, held weakly so it can be collected.
 */
package com.calsanor.uniplugin_bluetooth.util

import android.app.Activity
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.lang.ref.WeakReference

object NfcManager {
    var callback: UniJSCallback? = null
    var mCurrentActivity: WeakReference<Activity>? = null
}
