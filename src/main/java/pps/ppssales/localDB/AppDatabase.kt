/*
 * Room database for the User table, served as one lazily built instance cached in the companion
 * and built from the application context so no Activity is held. With no migrations given, a
 * schema version change rebuilds the tables and loses stored users, and queries may run on the
 * main thread. destroyInstance only clears the cache, so the next getDatabase builds a new
 * instance.
 */
package pps.ppssales.localDB

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context

import pps.ppssales.interfaces.UserDao
import pps.ppssales.model.User

@Database(entities = arrayOf(User::class), version = 2)
abstract class AppDatabase : RoomDatabase() {

    fun destroyInstance() {
        INSTANCE = null
    }

    abstract fun userDao(): UserDao

    companion object {
        private var INSTANCE: AppDatabase? = null;

        fun getDatabase(context: Context): AppDatabase {
            if (INSTANCE == null) {
                INSTANCE = Room.databaseBuilder(context.applicationContext,
                        AppDatabase::class.java, "pps").fallbackToDestructiveMigration().allowMainThreadQueries().build()
            }
            return INSTANCE as AppDatabase

        }
    }
}
