/*
 * Room access to study sessions, covering insert, closing, the recent list and completed-minute
 * totals.
 */
package com.zenvatro.focusbuddy.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface StudySessionDao {
    @Insert
    suspend fun insert(session: StudySession): Long

    /**
     * An id with no matching row updates nothing and raises no error.
     */
    @Query("UPDATE study_sessions SET endedAt = :endedAt, completed = :completed WHERE id = :id")
    suspend fun finish(id: Long, endedAt: Long, completed: Boolean)

    /**
     * The flow emits again on each table change, newest 50 sessions first.
     */
    @Query("SELECT * FROM study_sessions ORDER BY startedAt DESC LIMIT 50")
    fun recent(): Flow<List<StudySession>>

    // since 之后累计专注分钟数（只算完成的）
    @Query(
        "SELECT COALESCE(SUM((endedAt - startedAt) / 60000), 0) " +
            "FROM study_sessions WHERE completed = 1 AND startedAt >= :since"
    )
    /**
     * Each session is floored to whole minutes before summing, so two 90-second sessions give 2,
     * not 3, and having no rows gives 0.
     */
    fun totalMinutesSince(since: Long): Flow<Int>
}
