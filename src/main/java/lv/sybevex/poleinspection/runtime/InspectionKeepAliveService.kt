/*
 * Runs a foreground service whose lifetime brackets the inspection runtime. onCreate registers the
 * channel, enters the foreground, tells InspectionRuntime it started and begins a one-second
 * notification refresh. Each refresh rebuilds the text from InspectionRuntime.currentHealth(), so
 * it shows RTK, network and laser state. The notification's stop action comes back as ACTION_STOP,
 * which informs the runtime and stops the service. onDestroy then ends the refresh loop, waits for
 * the runtime's stop handling and cancels the scope.
 */
package lv.sybevex.poleinspection.runtime

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import lv.sybevex.poleinspection.ui.MainActivity

/**
 * Foreground service that keeps the inspection runtime running, refreshes a
 * health notification every second and exposes an explicit stop action.
 */
class InspectionKeepAliveService : Service() {

    /**
     * SupervisorJob keeps one failing child from cancelling the scope, and Default keeps the
     * refresh loop off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var notificationJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // The channel must exist before this call, because the notification is built for
        // CHANNEL_ID.
        startForeground(NOTIFICATION_ID, buildNotification())
        InspectionRuntime.onServiceStarted(this)
        startNotificationUpdates()
    }

    /**
     * Any intent other than ACTION_STOP, including a null one, reports the start again, so a fresh
     * start calls onServiceStarted once here and once from onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                InspectionRuntime.onOperatorStopRequested()
                stopSelf()
                return START_NOT_STICKY
            }
            else -> InspectionRuntime.onServiceStarted(this)
        }
        // START_NOT_STICKY means the system will not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        notificationJob?.cancel()
        notificationJob = null
        // The loop is cancelled first so no refresh follows the runtime's shutdown. runBlocking
        // then holds this callback until onServiceStopped returns, before the scope is cancelled.
        runBlocking(Dispatchers.IO) { InspectionRuntime.onServiceStopped() }
        scope.cancel()
        super.onDestroy()
    }

    private fun startNotificationUpdates() {
        // This guard keeps a second call from starting a parallel refresh loop.
        if (notificationJob?.isActive == true) return
        notificationJob = scope.launch {
            val manager = getSystemService(NotificationManager::class.java)!!
            while (isActive) {
                // Reusing NOTIFICATION_ID replaces the foreground notification in place.
                // setOnlyAlertOnce keeps these updates silent.
                manager.notify(NOTIFICATION_ID, buildNotification())
                delay(1_000L)
            }
        }
    }

    private fun buildNotification(): Notification {
        val health = InspectionRuntime.currentHealth()
        val title = if (health.productConnected) {
            "Matrice 4E foreground uzraudzība"
        } else {
            "Matrice 4E keep-alive gaida dronu"
        }
        // With no RTK data and an unvalidated network, the text begins "RTK=- age=- | NET=OFF".
        val healthText = listOf(
            "RTK=${health.rtk?.status?.name ?: "-"} age=${health.rtk?.dataAgeMs?.let { "${it}ms" } ?: "-"}",
            "NET=${if (health.network.validated) health.network.transport else "OFF"}",
            "LASER=${health.laser.state.name}",
        ).joinToString(" | ")

        // Request codes 100 and 101 keep the launch and stop PendingIntents distinct.
        val launch = PendingIntent.getActivity(
            this,
            100,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val stopIntent = Intent(this, InspectionKeepAliveService::class.java).setAction(ACTION_STOP)
        val stop = PendingIntent.getService(
            this,
            101,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(title)
            .setContentText(healthText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(healthText))
            .setContentIntent(launch)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, "Apturēt keep-alive", stop)
            .build()
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)!!
        // IMPORTANCE_LOW keeps the channel silent.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Matrice 4E foreground uzraudzība",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Uztur DJI, RTK, interneta un lāzera monitorus tikai mūsu aplikācijas priekšplānā"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    companion object {
        const val ACTION_START = "lv.sybevex.poleinspection.runtime.START"
        const val ACTION_STOP = "lv.sybevex.poleinspection.runtime.STOP"

        private const val CHANNEL_ID = "inspection_runtime_keep_alive"
        private const val NOTIFICATION_ID = 42_005
    }
}
