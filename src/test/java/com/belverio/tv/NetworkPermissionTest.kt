/*
 * Makes the runtime report SDK 37 with a matching target and a denied local network permission,
 * then walks the permission screen. A denial from the system dialog keeps the screen, a second
 * Allow opens the app's details settings, and coming back with the permission granted moves on to
 * the source choice. SDK_INT is a static field patched by reflection, so close puts back the value
 * read when the test object was built.
 */
package com.belverio.tv

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.belverio.stubs.AppDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Where Android gates the local network (an SDK 37 device and target), the app asks first. */
@RunWith(RobolectricTestRunner::class)
class NetworkPermissionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app by lazy { AppDriver(compose) }
    /**
     * Read before any test patches it, so close can restore it.
     */
    private val sdk = Build.VERSION.SDK_INT

    @After
    fun close() {
        app.close()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    @Test
    fun theAppStartsOnceTheLocalNetworkIsAllowed() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 37)
        context.applicationInfo.targetSdkVersion = 37
        shadowOf(context).denyPermissions(LocalNetwork.PERMISSION)
        // Started only after the patches, so the app sees the gated setup from its launch.
        app.start()
        assertTrue(app.waitFor("Allow"))
        // The system's question is denied: the screen stays.
        app.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            // Hands a denial straight to the activity's callback, reusing the request code and
            // permissions the shadow recorded.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        app.pump(500)
        // A short wait: the screen must still be there, not merely reappear later.
        assertTrue(app.waitFor("Allow", seconds = 1))
        // Asked again, it opens the app's settings, where the user allows it, and comes back.
        app.click("Allow")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.onActivity { shadowOf(it).nextStartedActivity.action })
        // Granted before coming back, so whatever the app checks on return already sees the
        // permission.
        shadowOf(context).grantPermissions(LocalNetwork.PERMISSION)
        app.comeBack()
        assertTrue(app.waitFor("Where is your library?"))
    }
}
