/*
 * Room database for study sessions, disturbance events and notification logs, built lazily as one
 * process-wide instance that hands out the three DAOs.
 */
package com.zenvatro.focusbuddy.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [StudySession::class, DisturbanceEvent::class, NotificationLog::class],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun studySessionDao(): StudySessionDao
    abstract fun disturbanceDao(): DisturbanceDao
    abstract fun notificationLogDao(): NotificationLogDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking means the volatile read skips the lock once the database is
         * built, and the second check inside synchronized stops two threads from each building
         * one.
         */
        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // The application context keeps the singleton from holding an activity alive, and
                // with no migrations defined, raising the version drops and recreates every table,
                // losing stored rows.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "focusbuddy.db"
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
    }
}
