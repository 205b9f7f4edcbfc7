/*
 * Holds one immutable snapshot of the study screens: the current screen, the countdown, and the
 * counts shown in the summary.
 */
package com.zenvatro.focusbuddy.ui

import com.zenvatro.focusbuddy.data.NotificationLogDao

data class StudyUiState(
    val screen: Screen = Screen.Home,
    val plannedMinutes: Int = 30,
    val remainingSeconds: Int = 0,
    val activeSessionId: Long? = null,
    val summary: List<NotificationLogDao.AppCount> = emptyList(),
    val summaryMinutes: Int = 0,
    val summaryDisturbances: Int = 0
)
