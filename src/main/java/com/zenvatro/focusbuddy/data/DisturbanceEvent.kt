package com.zenvatro.focusbuddy.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 专注中的干扰事件，挂在当时的学习 session 下 */
@Entity(tableName = "disturbance_events")
data class DisturbanceEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val type: String,
    val occurredAt: Long
)
