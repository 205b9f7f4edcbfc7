/*
 * Holds the running focus session's id in a process-wide StateFlow, so collectors see start and
 * stop at once; the value lives only in memory.
 */
package com.zenvatro.focusbuddy.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 进程内的"当前专注"状态，用单例 StateFlow 保存当前 session id。
 */
object SessionState {
    /**
     * Null means no session is running, and start overwrites any earlier id without checking.
     */
    private val _activeSessionId = MutableStateFlow<Long?>(null)
    val activeSessionId: StateFlow<Long?> = _activeSessionId

    fun start(id: Long) {
        _activeSessionId.value = id
    }

    fun stop() {
        _activeSessionId.value = null
    }

    fun current(): Long? = _activeSessionId.value
}
