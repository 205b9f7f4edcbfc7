/*
 * Room access to notification logs per study session, as raw rows or as per-app counts.
 */
package com.zenvatro.focusbuddy.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface NotificationLogDao {
    @Insert
    suspend fun insert(log: NotificationLog): Long

    @Query("SELECT * FROM notification_logs WHERE sessionId = :sessionId ORDER BY postedAt")
    suspend fun forSession(sessionId: Long): List<NotificationLog>

    /**
     * Counts one session's logs per package, busiest app first; appLabel is a bare column, so
     * SQLite takes it from any one row of the group.
     */
    @Query(
        "SELECT packageName, appLabel, COUNT(*) AS cnt FROM notification_logs " +
            "WHERE sessionId = :sessionId GROUP BY packageName ORDER BY cnt DESC"
    )
    suspend fun summaryForSession(sessionId: Long): List<AppCount>

    /**
     * Field names must match the query's result columns, so renaming cnt also needs the AS cnt
     * alias changed.
     */
    data class AppCount(val packageName: String, val appLabel: String?, val cnt: Int)
}
