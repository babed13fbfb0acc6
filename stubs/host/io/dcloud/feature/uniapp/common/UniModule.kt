// Stand-in for the app host's SDK, which can't be had here: the base of a native module, to which
// the host hands the page's SDK instance. The real host supplies these classes at run time.
package io.dcloud.feature.uniapp.common

import android.content.Context

class UniSDKInstance(val context: Context)

open class UniModule {
    lateinit var mUniSDKInstance: UniSDKInstance
}
