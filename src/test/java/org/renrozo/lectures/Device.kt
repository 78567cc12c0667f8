package org.renrozo.lectures

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * What a phone gives the app and Robolectric doesn't: the manifest's startup provider (WorkManager),
 * a connected network, and the settings a device has stored. Used by the start driver and tests.
 */
object Device {
    /** Runs androidx.startup's WorkManager initializer, as the system's InitializationProvider would. */
    fun startProviders(context: Context) {
        // A phone starts each run in a fresh process. Robolectric keeps statics between tests, so
        // an earlier test's WorkManager (bound to that test's Application and files) would be
        // handed back: drop those singletons first.
        for ((type, field) in listOf(AppInitializer::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
    }

    /** Makes the active network Wi-Fi (unmetered) or mobile (metered). */
    fun network(context: Context, wifi: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // isActiveNetworkMetered (which WorkManager's UNMETERED constraint reads) follows the
        // active NetworkInfo's type, not the capabilities.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(
            if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR,
        )
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (wifi) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // A phone tells the callbacks registered by the app and WorkManager of the change.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /** Stored preferences, as left by an earlier run of the app on the device. */
    fun storedPrefs(context: Context, file: String, vararg values: Pair<String, String>) {
        val edit = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
        for ((k, v) in values) edit.putString(k, v)
        edit.commit()
    }
}
