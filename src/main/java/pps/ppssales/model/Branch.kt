/*
 * Serializable branch record with site and company codes. It also fetches the branches of an agent
 * through the Retrofit WebService, sending the APIResponse payload to success and error text to
 * failure.
 */
package pps.ppssales.model

import java.io.Serializable
import java.util.ArrayList

import pps.ppssales.ApiClient.RetrofitClient
import pps.ppssales.network_calls.WebService
import pps.ppssales.utils.ErrorUtils
import pps.ppssales.utils.Utilities

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Branch() : Serializable{
    var siteId: Int = 0
    var compCode: String = ""
    var siteCode: String = ""
    var name: String = ""


    /**
     * Asynchronous: returns at once, and a callback runs later. A transport failure reaches
     * failure with a fixed text.
     */
    fun getAllBranches(agentId: Int, success: (ArrayList<Branch>) -> Unit, failure: (String) -> Unit) {
        // The request carries the headers from Utilities and is enqueued, so its outcome comes
        // back through the Callback below.
        RetrofitClient.getClient().create(WebService::class.java).getBranches(agentId, Utilities.getHeaders()).enqueue(object: Callback<APIResponse<ArrayList<Branch>>> {
            override fun onFailure(call: Call<APIResponse<ArrayList<Branch>>>, t: Throwable) {
                failure("server error occured")
            }

            override fun onResponse(call: Call<APIResponse<ArrayList<Branch>>>, response: Response<APIResponse<ArrayList<Branch>>>?) {
                if (response != null) {
                    if (response.isSuccessful) {
                        success(response.body()!!.data)
                    } else {
                        // ErrorUtils.parseError reads the error body, and only the first error's
                        // message goes to failure; an empty or missing error list calls neither
                        // lambda, and neither does a null response.
                        val r = ErrorUtils.parseError(response)
                        if (r.errors != null && r.errors!!.size > 0) {
                            failure(r.errors!![0]!!.message!!)
                        }
                    }
                }
            }
        })
    }
}
