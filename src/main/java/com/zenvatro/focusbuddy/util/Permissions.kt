package com.zenvatro.focusbuddy.util

import android.content.Context
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

object Permissions {
    /** The system screen where the user turns notification listeners on and off. */
    const val notificationListenerSettingsAction = Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS

    /** True once the user has enabled FocusBuddy's notification listener. */
    fun isNotificationListenerEnabled(context: Context): Boolean =
        context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)
}
