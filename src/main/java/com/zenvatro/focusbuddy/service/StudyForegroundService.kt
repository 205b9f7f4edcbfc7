package com.zenvatro.focusbuddy.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zenvatro.focusbuddy.data.AppDatabase
import com.zenvatro.focusbuddy.data.DisturbanceEvent
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Runs while a study session does: keeps an ongoing notification up and stores each time the
 * screen comes on as a DisturbanceEvent of that session.
 */
class StudyForegroundService : Service() {

    private val scope = MainScope()
    private var sessionId: Long = -1L

    private val screenOn = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val event = DisturbanceEvent(sessionId = sessionId, type = "screen_on", occurredAt = System.currentTimeMillis())
            scope.launch { AppDatabase.get(context).disturbanceDao().insert(event) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // ACTION_SCREEN_ON reaches only receivers registered at run time.
        registerReceiver(screenOn, IntentFilter(Intent.ACTION_SCREEN_ON))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sessionId = intent?.getLongExtra(EXTRA_SESSION_ID, -1L) ?: -1L
        NotificationManagerCompat.from(this).createNotificationChannel(NotificationChannel(CHANNEL_ID, "FocusBuddy", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("FocusBuddy")
            .setContentText("집중 중")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(screenOn)
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val EXTRA_SESSION_ID = "sessionId"
        private const val CHANNEL_ID = "study"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context, sessionId: Long) {
            val intent = Intent(context, StudyForegroundService::class.java).putExtra(EXTRA_SESSION_ID, sessionId)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, StudyForegroundService::class.java))
        }
    }
}
