package com.zenvatro.focusbuddy

import androidx.room.Room
import com.zenvatro.focusbuddy.data.AppDatabase
import com.zenvatro.focusbuddy.data.DisturbanceEvent
import com.zenvatro.focusbuddy.data.NotificationLog
import com.zenvatro.focusbuddy.data.StudySession
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()

    @After
    fun close() = db.close()

    @Test
    fun getOpensOneNamedDatabase() {
        val first = AppDatabase.get(app)
        assertSame(first, AppDatabase.get(app.applicationContext))
        assertEquals("focusbuddy.db", first.openHelper.databaseName)
    }

    @Test
    fun recentIsNewestFirstAndAtMostFifty() = runBlocking {
        val dao = db.studySessionDao()
        for (i in 1..51) dao.insert(StudySession(startedAt = i * 1000L, plannedMinutes = 30))
        assertEquals((51 downTo 2).map { it * 1000L }, dao.recent().first().map { it.startedAt })
    }

    @Test
    fun totalMinutesSinceCountsCompletedSessionsEachFloored() = runBlocking {
        val dao = db.studySessionDao()
        dao.insert(StudySession(startedAt = 0, endedAt = 600_000, plannedMinutes = 10, completed = true))
        dao.insert(StudySession(startedAt = 1_000_000, endedAt = 1_090_000, plannedMinutes = 5, completed = true))
        dao.insert(StudySession(startedAt = 2_000_000, endedAt = 2_119_999, plannedMinutes = 5, completed = true))
        dao.insert(StudySession(startedAt = 3_000_000, endedAt = 3_600_000, plannedMinutes = 10))
        dao.insert(StudySession(startedAt = 4_000_000, plannedMinutes = 10, completed = true))
        assertEquals(2, dao.totalMinutesSince(1_000_000).first())
        assertEquals(0, dao.totalMinutesSince(5_000_000).first())
    }

    @Test
    fun notificationLogsPerSessionOldestFirstAndSummaryMostFirst() = runBlocking {
        val dao = db.notificationLogDao()
        val posts = listOf(1L to "a", 1L to "b", 1L to "c", 1L to "b", 1L to "c", 1L to "b", 2L to "a", 2L to "a")
        posts.forEachIndexed { i, (session, pkg) ->
            dao.insert(NotificationLog(sessionId = session, packageName = pkg, appLabel = null, title = null, text = null, postedAt = 100L - i))
        }
        assertEquals((95L..100L).toList(), dao.forSession(1).map { it.postedAt })
        assertEquals(listOf("b" to 3, "c" to 2, "a" to 1), dao.summaryForSession(1).map { it.packageName to it.cnt })
    }

    @Test
    fun disturbancesPerSessionOldestFirstAndCounted() = runBlocking {
        val dao = db.disturbanceDao()
        for (at in listOf(30L, 10L, 20L)) dao.insert(DisturbanceEvent(sessionId = 1, type = "screen_on", occurredAt = at))
        dao.insert(DisturbanceEvent(sessionId = 2, type = "screen_on", occurredAt = 5))
        assertEquals(listOf(10L, 20L, 30L), dao.forSession(1).map { it.occurredAt })
        assertEquals(3, dao.countForSession(1))
        assertEquals(0, dao.countForSession(3))
    }
}
