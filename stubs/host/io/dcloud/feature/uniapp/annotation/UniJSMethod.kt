// Stand-in for the app host's SDK, which can't be had here: marks a module method that script may
// call by name. The real host supplies this class at run time.
package io.dcloud.feature.uniapp.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UniJSMethod
