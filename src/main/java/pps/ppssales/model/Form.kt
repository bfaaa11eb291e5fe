/*
 * Holds one customer form record and sends it to, or loads it from, a Retrofit web service. Both
 * request methods build a fresh WebService, attach the shared headers from Utilities and enqueue
 * the call, so they return at once and report through callbacks. A successful reply hands the
 * body's data to success, a transport failure goes to serverError, and an HTTP error goes to
 * failure. The instance's own fields are both the request input and, for loaded forms, the shape
 * the JSON is read into.
 */
package pps.ppssales.model

import java.io.Serializable

import pps.ppssales.ApiClient.RetrofitClient
import pps.ppssales.network_calls.WebService
import pps.ppssales.utils.ErrorUtils
import pps.ppssales.utils.Utilities

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Serializable so a form can be passed whole between components, for example in an Intent or
 * Bundle.
 */
class Form : Serializable {
    var agentId: Int = 0
    var numberId: Int = 0
    var compCode: String = ""
    var creationDate: String = ""
    /**
     * Sent with every created form unless the caller overwrites it before createForm.
     */
    var createdBy: String = "MOBIL"
    var customer: String = ""
    var email: String = ""
    var creditApp: String = ""
    var w9: String = ""
    var creditCardAuth: String = ""
    var status: String = ""
    var longitude: String = ""
    var latitude: String = ""
    var deviceInfo: String = ""

    /**
     * Only agentId is read from this instance, so any Form with the right agent id can ask for
     * that agent's list.
     */
    fun getMyForms(success: (ArrayList<Form>) -> Unit, failure: (String) -> Unit, serverError: (String) -> Unit) {

        val retrofitClient = RetrofitClient.getClient()
        val services = retrofitClient.create(WebService::class.java)

        val call = services.getMyForms(agentId, Utilities.getHeaders())

        call.enqueue(object : Callback<APIResponse<ArrayList<Form>>> {
            // The cause in t is dropped; callers always get the same fixed text.
            override fun onFailure(call: Call<APIResponse<ArrayList<Form>>>, t: Throwable) {
                serverError("server error occured")
            }

            override fun onResponse(
                call: Call<APIResponse<ArrayList<Form>>>,
                response: Response<APIResponse<ArrayList<Form>>>
            ) {
                if (response != null) {
                    if (response.isSuccessful) {
                        val data = response.body()!!.data
                        success(data)
                    } else {
                        // Only the first parsed error message is forwarded; if the error list is
                        // null or empty, none of the three callbacks is invoked.
                        val apiError = ErrorUtils.parseError(response)
                        if (apiError.errors != null) {
                            if (apiError.errors!!.size > 0) {
                                failure(apiError.errors!![0]!!.message!!)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * The reply's form comes from the server, so callers should use the one given to success
     * rather than this instance.
     */
    fun createForm(success: (Form) -> Unit, failure: (String) -> Unit, serverError: (String) -> Unit) {

        val retrofitClient = RetrofitClient.getClient()
        val services = retrofitClient.create(WebService::class.java)

        // creationDate is filled from Utilities.getCurrentDate() at send time, so the creationDate
        // field on this object is not sent.
        val call = services.createForm(
            Utilities.getHeaders(),
            hashMapOf(
                "numberId" to numberId,
                "agentId" to agentId,
                "compCode" to compCode,
                "creationDate" to Utilities.getCurrentDate(),
                "createdBy" to createdBy,
                "customer" to customer,
                "email" to email,
                "creditApp" to creditApp,
                "w9" to w9,
                "creditCardAuth" to creditCardAuth,
                "status" to status,
                "latitude" to latitude,
                "longitude" to longitude,
                "deviceInfo" to deviceInfo
            )
        )

        call.enqueue(object : Callback<APIResponse<Form>> {
            override fun onFailure(call: Call<APIResponse<Form>>, t: Throwable) {
                serverError("server error occured")
            }

            override fun onResponse(
                call: Call<APIResponse<Form>>,
                response: Response<APIResponse<Form>>
            ) {
                if (response != null) {
                    if (response.isSuccessful) {
                        val data = response.body()!!.data
                        success(data)
                    } else {
                        // Same error handling as getMyForms: the first message or no callback at
                        // all.
                        val apiError = ErrorUtils.parseError(response)
                        if (apiError.errors != null) {
                            if (apiError.errors!!.size > 0) {
                                failure(apiError.errors!![0]!!.message!!)
                            }
                        }
                    }
                }
            }
        })
    }
}
