/*
 * Gives screens access to the locally stored User. The database is opened in init, so every method
 * can use it. Saves and loads go through DatabaseInitializer, while deletes call the DAO directly.
 */
package pps.ppssales.model

import android.app.Application
import android.arch.lifecycle.AndroidViewModel

import pps.ppssales.localDB.AppDatabase
import pps.ppssales.utils.DatabaseInitializer

class UserViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var appDatabase: AppDatabase

    init {
        createDB()
    }

    fun createDB()
    {
        appDatabase = AppDatabase.getDatabase(this.getApplication())
    }
    fun saveUser(user: User) {
        DatabaseInitializer.saveUser(appDatabase, user)
    }

    fun loadUser(success: (User?) -> Unit) {
        DatabaseInitializer.loadUser(appDatabase, success)
    }

    fun deleteUser(user: User) {
        appDatabase.userDao().delete(user)
    }
}
