/*
 * Synchronous wrappers over the user DAO; loadUser hands the stored user, possibly null, to the
 * callback before it returns.
 */
package pps.ppssales.utils

import pps.ppssales.localDB.AppDatabase
import pps.ppssales.model.User

class DatabaseInitializer {

    companion object {

        fun saveUser(appDatabase: AppDatabase, user: User) {
            appDatabase.userDao().insert(user)
        }

        fun loadUser(appDatabase: AppDatabase, success: ((User?) -> Unit)) {
            success.invoke(appDatabase.userDao().loadUser())
        }

    }

}
