// Stands in for AndroidX ProfileInstaller's receiver: on the install action it copies the app's
// baseline profile asset into its profile file and sets the broadcast's result code.
package androidx.profileinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.Executor
import unnamed.ScrollFlinger
import unnamed.SecureStore

class ProfileInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION_INSTALL) return
        val path = "dexopt/baseline.prof"
        val out = File(context.filesDir, "primary.prof")
        val flinger = ScrollFlinger(context.assets, Executor { it.run() }, SecureStore(2, this), path, out)
        if (flinger.keyBytes == null) return flinger.postEvent(3, Build.VERSION.SDK_INT)
        val input = flinger.openAssetStream(context.assets, path) ?: return flinger.postEvent(6, FileNotFoundException(path))
        try {
            // Copies the asset bytes unchanged; AndroidX transcodes the profile for the device's
            // ART version.
            input.use { source -> out.outputStream().use { source.copyTo(it) } }
            flinger.postEvent(1, out)
        } catch (e: IOException) {
            flinger.postEvent(7, e)
        }
    }

    companion object {
        const val ACTION_INSTALL = "androidx.profileinstaller.action.INSTALL_PROFILE"
    }
}
