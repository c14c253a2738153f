package com.belverio.tv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belverio.tv.ui.NetworkPermissionScreen

class MainActivity : ComponentActivity() {

    private val vm: AppViewModel by viewModels()
    private var askedNetwork = false

    // null when no asking is needed, false while the local-network permission is missing, true once granted.
    private var networkAllowed by mutableStateOf<Boolean?>(null)
    private val askNetwork = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        networkAllowed = granted
        // On denial the state stays false and the permission screen remains.
        if (granted) vm.begin()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A claimed key handler sees every key first; returning true stops the activity's normal
        // dispatch.
        KeyClaim.handler?.let { if (it(event)) return true }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            when (networkAllowed) {
                false -> NetworkPermissionScreen(::requestNetwork)
                else -> App(vm)
            }
        }
        if (LocalNetwork.mustAsk(this)) {
            // Set before asking so the permission screen, not App, is composed while the dialog is
            // up; vm.begin waits for the grant.
            networkAllowed = false
            requestNetwork()
        } else {
            vm.begin()
        }
        handleDebugIntent()
    }

    /** Ask for the local-network permission. Once asked and no rationale is to be shown, the system
     *  dialog won't appear again, so the app's settings are opened instead. */
    private fun requestNetwork() {
        if (askedNetwork && !shouldShowRequestPermissionRationale(LocalNetwork.PERMISSION)) {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", packageName, null))
            )
            return
        }
        // Set before launching so a second request after a denial goes to settings; this plain
        // field resets if the activity is recreated.
        askedNetwork = true
        askNetwork.launch(LocalNetwork.PERMISSION)
    }

    // Returning from the system settings app with the permission on — carry on and start the app.
    override fun onResume() {
        super.onResume()
        // Checking for false means begin runs at most once from here, and not at all when no
        // asking was needed.
        if (networkAllowed == false && !LocalNetwork.mustAsk(this)) {
            networkAllowed = true
            vm.begin()
        }
    }

    private fun handleDebugIntent() {}

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleDebugIntent()
    }
}
