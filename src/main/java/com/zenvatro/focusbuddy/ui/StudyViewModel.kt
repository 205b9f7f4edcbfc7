/*
 * Runs one study session from setup to summary and publishes it as a StateFlow of StudyUiState.
 * Starting inserts a session row, marks SessionState, starts the foreground service, and then runs
 * a one-second countdown. Finishing happens either when the timer runs out or when a caller asks.
 * It stops both, closes the row, and reads the notification and disturbance counts for the Summary
 * screen. goHome clears the summary and returns to Home.
 */
package com.zenvatro.focusbuddy.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvatro.focusbuddy.data.AppDatabase
import com.zenvatro.focusbuddy.data.DisturbanceDao
import com.zenvatro.focusbuddy.data.NotificationLogDao
import com.zenvatro.focusbuddy.data.SessionState
import com.zenvatro.focusbuddy.data.StudySession
import com.zenvatro.focusbuddy.data.StudySessionDao
import com.zenvatro.focusbuddy.service.StudyForegroundService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StudyViewModel(app: Application) : AndroidViewModel(app) {

    private val db = AppDatabase.get(app)
    private val sessionDao = db.studySessionDao()
    private val logDao = db.notificationLogDao()
    private val disturbanceDao = db.disturbanceDao()
    private val appCtx = app.applicationContext

    /**
     * Every method replaces this value through copy(), so any field a method does not name keeps
     * its old value.
     */
    private val _state = MutableStateFlow(StudyUiState())
    val state: StateFlow<StudyUiState> = _state.asStateFlow()

    private var ticker: Job? = null
    private var starting: Job? = null
    /**
     * The wall-clock time of the tap, taken before the insert; finishStudying measures
     * summaryMinutes from it.
     */
    private var sessionStartedAt: Long = 0L

    fun setMinutes(min: Int) {
        // Clamps the value to 5..240 minutes, so 300 becomes 240 and 2 becomes 5.
        _state.value = _state.value.copy(plannedMinutes = min.coerceIn(5, 240))
    }

    /** Start a session and launch the foreground service. */
    fun startStudying() {
        // A second tap while the first session row is still being inserted starts nothing.
        if (starting?.isActive == true) return
        // Reading the minutes here fixes the duration even if setMinutes runs while the insert is
        // pending.
        val minutes = _state.value.plannedMinutes
        sessionStartedAt = System.currentTimeMillis()
        starting = viewModelScope.launch {
            val id = sessionDao.insert(StudySession(startedAt = sessionStartedAt, plannedMinutes = minutes))
            SessionState.start(id)
            StudyForegroundService.start(appCtx, id)
            // The screen switches to Active only once the row exists, so it always has an id; 30
            // minutes gives 1800 seconds.
            _state.value = _state.value.copy(
                screen = Screen.Active,
                activeSessionId = id,
                remainingSeconds = minutes * 60
            )
            startTicker()
        }
    }

    private fun startTicker() {
        // Cancels any earlier countdown so that two loops never decrement the same value.
        ticker?.cancel()
        ticker = viewModelScope.launch {
            // Each pass waits one second and then subtracts one, so 1800 seconds take about 30
            // minutes.
            while (_state.value.remainingSeconds > 0) {
                delay(1000)
                _state.value = _state.value.copy(remainingSeconds = _state.value.remainingSeconds - 1)
                if (_state.value.remainingSeconds <= 0) {
                    // Timer finished: end the session and show summary.
                    finishStudying(completed = true)
                    return@launch
                }
            }
            // Nothing left to count down.
            finishStudying(completed = true)
        }
    }

    /** End the session and build the summary. */
    fun finishStudying(completed: Boolean) {
        // With no active session id there is nothing to close, so the call returns without doing
        // anything.
        val id = _state.value.activeSessionId ?: return
        // When the ticker calls this, it cancels its own job; the summary work below runs as a
        // separate viewModelScope coroutine.
        ticker?.cancel()
        SessionState.stop()
        StudyForegroundService.stop(appCtx)

        viewModelScope.launch {
            val now = System.currentTimeMillis()
            sessionDao.finish(id, now, completed)
            val summary = logDao.summaryForSession(id)
            val disturbances = disturbanceDao.countForSession(id)
            // summaryMinutes floors the elapsed milliseconds, so 150000 ms shows as 2 minutes.
            _state.value = _state.value.copy(
                screen = Screen.Summary,
                activeSessionId = null,
                summary = summary,
                summaryMinutes = ((now - sessionStartedAt) / 60000).toInt(),
                summaryDisturbances = disturbances
            )
        }
    }

    /**
     * plannedMinutes is left alone, so Home shows the duration that was chosen last time.
     */
    fun goHome() {
        _state.value = _state.value.copy(
            screen = Screen.Home,
            remainingSeconds = 0,
            summary = emptyList(),
            summaryMinutes = 0,
            summaryDisturbances = 0
        )
    }
}
