package com.belverio.tv

import android.app.Application
import java.lang.reflect.Method
import org.robolectric.TestLifecycleApplication
import org.robolectric.shadows.ShadowLooper

/** The tests' Application: idles the main looper after each test, so the next compose test starts idle. */
class TestApp : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) = Unit
    override fun prepareTest(test: Any) = Unit
    override fun afterTest(method: Method) = ShadowLooper.idleMainLooper()
}
