package com.belverio.tv

import android.app.Application
import com.belverio.stubs.Certificates
import java.lang.reflect.Method
import org.robolectric.TestLifecycleApplication
import org.robolectric.shadows.ShadowLooper

/**
 * The tests' Application: makes the stand-ins' certificate before the app builds its HTTP clients
 * (they read the trust store then), and idles the main looper after each test, so the next compose
 * test starts idle.
 */
class TestApp : Application(), TestLifecycleApplication {
    override fun onCreate() {
        super.onCreate()
        Certificates.keyStore()
    }

    override fun beforeTest(method: Method) = Unit
    override fun prepareTest(test: Any) = Unit
    override fun afterTest(method: Method) = ShadowLooper.idleMainLooper()
}
