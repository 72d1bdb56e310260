/*
 * Runs the selected profile's config on a TunnelEngine inside a foreground VPN service, and keeps
 * its state in the companion so screens can read it without binding. start() asks the system for
 * the service. stop() sends a package-only broadcast, which the running instance's receiver turns
 * into stopTunnel(). Every state change goes through report(), which updates status and tells each
 * registered callback. Startup goes Stopped, Starting, then Started; a failure or a stop goes
 * Stopping, then Stopped.
 */
package io.nekohasekai.sfa.bg

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import java.io.File
import stubs.engine.TunnelEngine

/** The VPN service: runs the selected profile's config on the tunnel engine. */
class BoxService : VpnService() {
    companion object {
        private const val ACTION_STOP = "io.nekohasekai.sfa.bg.STOP"
        private const val CHANNEL = "service"

        var status = Status.Stopped
            private set
        /**
         * A linked set keeps the registration order and ignores a second add of the same callback.
         */
        internal val callbacks = linkedSetOf<ServiceConnection.Callback>()

        fun start() {
            val context = Application.application
            ContextCompat.startForegroundService(context, Intent(context, BoxService::class.java))
        }

        fun stop() {
            val context = Application.application
            context.sendBroadcast(Intent(ACTION_STOP).setPackage(context.packageName))
        }

        private fun report(value: Status) {
            status = value
            // Callbacks are notified from a copy, so a callback that adds or removes itself during
            // the loop does not break it.
            callbacks.toList().forEach { it.onServiceStatusChanged(value) }
        }
    }

    private var engine: TunnelEngine? = null
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = stopTunnel()
    }

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(this, stopReceiver, IntentFilter(ACTION_STOP), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start that arrives while the tunnel is running, starting or stopping is ignored.
        if (status != Status.Stopped) return START_NOT_STICKY
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        }
        startForeground(
            1,
            NotificationCompat.Builder(this, CHANNEL).setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_lock_lock).setOngoing(true).build(),
        )
        report(Status.Starting)
        try {
            // An id with no profile, such as -1 for none selected, makes checkNotNull throw "no
            // profile selected" into the catch below.
            val profile = checkNotNull(ProfileManager.get(Settings.selectedProfile)) { "no profile selected" }
            engine = TunnelEngine(File(profile.typed.path).readText()).apply { start() }
            report(Status.Started)
        } catch (error: Exception) {
            // Stopped first, so the alert is the last word the screen gets.
            stopTunnel()
            callbacks.toList().forEach { it.onServiceAlert(Alert.StartService, error.message ?: error.javaClass.simpleName) }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() = stopTunnel()

    override fun onDestroy() {
        unregisterReceiver(stopReceiver)
        stopTunnel()
        super.onDestroy()
    }

    private fun stopTunnel() {
        // Returning when already Stopped lets onRevoke, the stop broadcast, a failed start and
        // onDestroy all call this. The onDestroy that stopSelf() leads to finds Stopped and does
        // nothing.
        if (status == Status.Stopped) return
        report(Status.Stopping)
        engine?.close()
        engine = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        report(Status.Stopped)
        stopSelf()
    }
}
