/*
 * Holds one sales agent's profile as a serializable Room entity and signs that agent in. login
 * sends this instance's email and password to WebService.getUser with shared headers from
 * Utilities. The call runs asynchronously, and its result reaches the caller only through the two
 * callbacks. loadUserFromLocal skips the network and asks UserViewModel for the stored row.
 */
package pps.ppssales.model

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import java.io.Serializable
import java.util.HashMap

import pps.ppssales.ApiClient.RetrofitClient
import pps.ppssales.network_calls.WebService
import pps.ppssales.utils.ErrorUtils
import pps.ppssales.utils.Utilities

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Entity class User : Serializable {
    /**
     * Room primary key, so a stored row is identified by agentId alone.
     */
    @PrimaryKey var agentId = 0
    var manager = false
    var roleId = 0
    var active = false
    var name = ""
    var email = ""
    var territory = ""
    var compCode = ""
    var markets = ""
    var password = ""
    /**
     * Only email and password need to be set beforehand; success delivers the User parsed from the
     * reply body, a separate object from this one.
     */
    fun login(successListener: (User) -> Unit, failureListener: (String) -> Unit) {
        val service: WebService = RetrofitClient.getClient().create<WebService>(
                WebService::class.java)
        val userCredentials = HashMap<String, String>()
        userCredentials["email"] = this.email
        userCredentials["password"] = this.password
        val call: Call<APIResponse<User>> = service.getUser(userCredentials, Utilities.getHeaders())
        call.enqueue(object : Callback<APIResponse<User>> {
            override fun onResponse(call: Call<APIResponse<User>>, response: Response<APIResponse<User>>?) {
                if (response != null) {
                    if (response.isSuccessful) {
                        // The returned User, not this instance, carries server fields such as
                        // agentId, roleId and territory.
                        val user: User = response.body()!!.data
                        successListener.invoke(user)
                    } else {
                        // A non-2xx reply is parsed into APIError; if it has no error entries,
                        // neither callback is invoked.
                        val error: APIError = ErrorUtils.parseError(response)
                        // Only the first server-side error message is reported
                        if (error.getErrors() != null && error.getErrors()!!.size > 0) {
                            val message: String = error.getErrors()!!.get(0)!!.getMessage()!!
                            failureListener.invoke(message)
                        }
                    }
                }
            }

            // Reached when no HTTP reply arrives at all, for example on a network exception, so
            // the caller gets a fixed text rather than the Throwable.
            override fun onFailure(call: Call<APIResponse<User>>, t: Throwable) {
                failureListener.invoke("server error occured")
            }
        })
    }

    /**
     * Does not read this instance; the loaded User, possibly null when nothing is stored, is
     * handed to success.
     */
    fun loadUserFromLocal(userViewModel: UserViewModel, success: (User?) -> Unit) {
        userViewModel.loadUser(success)
    }
}
