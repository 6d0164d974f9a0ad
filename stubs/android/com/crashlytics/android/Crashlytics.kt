// Stand-in for com.crashlytics.android.Crashlytics (Fabric): crash reporting is a service that
// can't be had here, and no registry serves the library. It only hands out its one instance.
package com.crashlytics.android

class Crashlytics private constructor() {
    companion object {
        private val instance = Crashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
