package com.zenvatro.focusbuddy.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 一次专注学习记录 */
@Entity(tableName = "study_sessions")
data class StudySession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startedAt: Long,           // epoch millis
    val endedAt: Long? = null,     // null = 还在进行中
    val plannedMinutes: Int,
    val completed: Boolean = false // 走完没主动退出 = true
)
