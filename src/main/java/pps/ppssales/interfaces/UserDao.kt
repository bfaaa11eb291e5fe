/*
 * Room DAO for User rows: insert, delete, and a query returning one User, or null when the table
 * is empty.
 */
package pps.ppssales.interfaces

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

import pps.ppssales.model.User

@Dao
interface UserDao {

    @Insert
    fun insert(user: User)

    @Delete
    fun delete(user: User)

    @Query("SELECT * FROM USER")
    fun loadUser(): User?

}
