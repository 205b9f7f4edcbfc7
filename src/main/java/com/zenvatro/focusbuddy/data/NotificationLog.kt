package com.zenvatro.focusbuddy.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 专注中弹出的通知，挂在当时的学习 session 下 */
@Entity(tableName = "notification_logs")
data class NotificationLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val packageName: String,
    val appLabel: String?,
    val title: String?,
    val text: String?,
    val postedAt: Long
)
