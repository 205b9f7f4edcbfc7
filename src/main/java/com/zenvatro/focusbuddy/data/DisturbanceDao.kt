/*
 * Room queries for disturbance events, all keyed by the id of the study session they belong to.
 */
package com.zenvatro.focusbuddy.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface DisturbanceDao {
    @Insert
    suspend fun insert(event: DisturbanceEvent): Long

    /**
     * Events come back oldest first, and an unknown session id gives an empty list.
     */
    @Query("SELECT * FROM disturbance_events WHERE sessionId = :sessionId ORDER BY occurredAt")
    suspend fun forSession(sessionId: Long): List<DisturbanceEvent>

    @Query("SELECT COUNT(*) FROM disturbance_events WHERE sessionId = :sessionId")
    suspend fun countForSession(sessionId: Long): Int
}
