package com.belverio.tv

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** The local network permission, which applies only on SDK 37 devices to apps targeting SDK 37. */
object LocalNetwork {
    const val PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"
    /**
     * Compared against both the device SDK and the target SDK.
     */
    private const val ANDROID_17 = 37

    /** Should we ask now? Yes only when the app targets the new SDK on a device new enough to gate
     *  it and Android has not already granted it. */
    fun mustAsk(context: Context): Boolean =
        Build.VERSION.SDK_INT >= ANDROID_17 &&
            context.applicationInfo.targetSdkVersion >= ANDROID_17 &&
            context.checkSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED
}
