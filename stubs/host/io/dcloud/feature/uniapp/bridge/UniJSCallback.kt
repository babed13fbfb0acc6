// Stand-in for the app host's SDK, which can't be had here: a script callback that may be called
// many times. The real host supplies this class at run time.
package io.dcloud.feature.uniapp.bridge

fun interface UniJSCallback {
    fun invokeAndKeepAlive(data: Any?)
}
