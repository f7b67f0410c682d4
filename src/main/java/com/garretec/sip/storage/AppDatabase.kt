/*
 * Room database that holds call history in sip_app.db. When no migration path exists, the database
 * is recreated and its data is lost.
 */
package com.garretec.sip.storage

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.garretec.sip.history.CallHistoryDao

abstract class AppDatabase : RoomDatabase() {
    abstract fun callHistoryDao(): CallHistoryDao

    companion object {
        fun build(context: Context): AppDatabase = Room.databaseBuilder(
            context,
            AppDatabase::class.java,
            "sip_app.db",
        ).fallbackToDestructiveMigration().build()
    }
}
