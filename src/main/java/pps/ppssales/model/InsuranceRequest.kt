/*
 * InsuranceRequest holds the fields of one insurance request, and each instance also acts as the
 * client that loads, searches and saves such requests through the server API. Each method builds a
 * WebService from RetrofitClient, enqueues an asynchronous call with headers from
 * Utilities.getHeaders(), and reports the result later through one of three callbacks. A
 * successful response hands over the body's data. A failed HTTP response is parsed by ErrorUtils,
 * and only its first error message is passed on. A transport failure sends a fixed text to
 * serverError. The list and search calls use this instance's agentId, and the save call sends its
 * fields, so these must be set before calling.
 */
package pps.ppssales.model

import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

import pps.ppssales.ApiClient.RetrofitClient
import pps.ppssales.network_calls.WebService
import pps.ppssales.utils.ErrorUtils
import pps.ppssales.utils.Utilities

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InsuranceRequest : Serializable {

    var insuranceId = 0
    var dateRequested = ""
    var agentId = 0
    var compCode = ""
    var creationDate = ""
    var createdBy = ""
    var modifyDate = ""
    var modifyBy = ""
    var division = ""
    var certificates = ""
    var wl:Boolean = false
    var gl:Boolean = false
    var auto:Boolean = false
    var umbrella:Boolean = false
    var customer = ""
    var customerPhone = ""
    var customerEmail = ""
    var address = ""
    var city = ""
    var state = ""
    var zip = ""
    var jobSiteAddress = ""
    var estimatedWorkers = 0
    var estimatedStartDate = ""
    var customerType = ""
    var notes = ""
    /**
     * New instances start as "Pending", and createEditInsReq always sends "Pending" whatever this
     * holds.
     */
    var status = "Pending"
    var deleted = false
    var certificateHolderName=""
    var documentId = 0
    /**
     * Nullable, unlike the other fields, so a deserialized null can land here; createEditInsReq
     * needs it non-null.
     */
    var sendCertificate: String? = ""


    /**
     * Lists the requests of this.agentId; the other fields are ignored, so a bare instance with
     * only agentId set is enough.
     */
    fun getRequests(successListener: (ArrayList<InsuranceRequest>) -> Unit,
                    failureListener: (String) -> Unit,
                    serverError: (String) -> Unit) {

        val service = RetrofitClient.getClient().create(WebService::class.java)

        val getRequests = service.getMyRequests(
                this.agentId, Utilities.getHeaders()
        )

        getRequests.enqueue(object : Callback<APIResponse<ArrayList<InsuranceRequest>>> {
            override fun onFailure(call: Call<APIResponse<ArrayList<InsuranceRequest>>>?, t: Throwable?) {
                serverError("server error occured")
            }

            override fun onResponse(call: Call<APIResponse<ArrayList<InsuranceRequest>>>?, response: Response<APIResponse<ArrayList<InsuranceRequest>>>?) {
                // A null response makes the method return without calling any of the three
                // callbacks.
                if (response != null) {
                    if (response.isSuccessful) {
                        // body() is forced non-null, so a successful response with an empty body
                        // throws instead of reaching either callback.
                        val data = response.body()!!.data
                        successListener(data)
                    } else {
                        val error = ErrorUtils.parseError(response)
                        // When the parsed error has no entries, nothing is reported, and the
                        // caller's callbacks never run for that call.
                        if (error.errors != null && error.errors!!.size > 0) {
                            failureListener(error.errors!![0].message!!)
                        }
                    }
                }
            }
        })
    }

    /**
     * Sends this object's fields as a map and returns the server's saved copy through success.
     * toUpdateRequest picks between creating a new request and editing the one whose id is
     * insuranceId.
     */
    fun createEditInsReq(toUpdateRequest: Boolean, success: (InsuranceRequest) -> Unit,
                          failure: (String) -> Unit, serverError: (String) -> Unit) {

        val service = RetrofitClient.getClient().create(WebService::class.java)

        val myMap = HashMap<String, Any?>()
        myMap["insuranceId"] = insuranceId
        myMap["agentId"] = agentId
        myMap["compCode"] = compCode
        // The creation, modify and requested dates all get the current date, so stored values in
        // those fields are never sent.
        myMap["creationDate"] = Utilities.getCurrentDate()
        myMap["createdBy"] = "MOBIL"
        myMap["modifyDate"] = Utilities.getCurrentDate()
        myMap["modifyBy"] = "MOBIL"
        myMap["dateRequested"] = Utilities.getCurrentDate()
        myMap["division"] = division
        // the certificate holder name is sent in the customer e-mail field
        myMap["customerEmail"] = certificateHolderName
        myMap["wl"] = wl
        myMap["gl"] = gl
        myMap["auto"] = auto
        myMap["umbrella"] = umbrella
        myMap["customer"] = customer
        myMap["customerPhone"] = customerPhone
        myMap["address"] = address
        myMap["city"] = city
        myMap["state"] = state
        myMap["zip"] = zip
        myMap["jobSiteAddress"] = jobSiteAddress
        myMap["estimatedWorkers"] = estimatedWorkers
        myMap["estimatedStartDate"] = estimatedStartDate
        // customerType, status and deleted are fixed here, so edits through this method reset them
        // to "New", "Pending" and false.
        myMap["customerType"] = "New"
        myMap["notes"] = notes
        myMap["status"] = "Pending"
        myMap["deleted"] = false
        // A null sendCertificate throws here before any call is made.
        myMap["sendCertificate"] = sendCertificate!!

        val createInsReqCall: Call<APIResponse<InsuranceRequest>>

        // For example, toUpdateRequest = true with insuranceId = 42 calls editInsuranceRequest(42,
        // headers, map), while false calls createInsRequest and the insuranceId in the map goes
        // only in the body.
        if (!toUpdateRequest) {

            createInsReqCall = service.createInsRequest(Utilities.getHeaders(), myMap)

        } else {

            createInsReqCall = service.editInsuranceRequest(this.insuranceId, Utilities.getHeaders(), myMap)

        }

        createInsReqCall.enqueue(object : Callback<APIResponse<InsuranceRequest>> {
            override fun onFailure(call: Call<APIResponse<InsuranceRequest>>?, t: Throwable?) {
                serverError("server error occured")
            }

            override fun onResponse(call: Call<APIResponse<InsuranceRequest>>?, response: Response<APIResponse<InsuranceRequest>>?) {
                if (response != null) {
                    if (response.isSuccessful) {
                        val data = response.body()!!.data
                        success(data)
                    } else {
                        val error = ErrorUtils.parseError(response)
                        if (error.errors != null && error.errors!!.size > 0) {
                            failure(error.errors!![0].message!!)
                        }
                    }
                }
            }

        })
    }

    /**
     * Fetches one request by the insuranceId argument, not this.insuranceId, so any instance can
     * be used as the caller.
     */
    fun getClickedInsuranceFromAPI(insuranceId:Int, success:(InsuranceRequest) -> Unit,
                                   failure: (String) -> Unit, serverError: (String) -> Unit) {

        val service = RetrofitClient.getClient().create(WebService::class.java)

        val myReq = service.getSingleRequest(insuranceId, Utilities.getHeaders())

        myReq.enqueue(object : Callback<APIResponse<InsuranceRequest>> {

            override fun onFailure(call: Call<APIResponse<InsuranceRequest>>?, t: Throwable?) {
                serverError("server error occured")
            }

            override fun onResponse(call: Call<APIResponse<InsuranceRequest>>?, response: Response<APIResponse<InsuranceRequest>>?) {
                if (response != null) {
                    if (response.isSuccessful) {
                        val data = response.body()!!.data
                        // data is forced non-null as well, so a successful response without data
                        // throws rather than calling success.
                        success(data!!)
                    } else {
                        val error = ErrorUtils.parseError(response)
                        if (error.errors != null && error.errors!!.size > 0) {
                            failure(error.errors!![0].message!!)
                        }
                    }
                }
            }
        })
    }

    /**
     * Searches by name among the requests of this.agentId, so agentId must be set on the instance
     * first; the results and errors follow the same path as getRequests.
     */
    fun getSearchedRequests(name:String, success:(ArrayList<InsuranceRequest>) -> Unit,
                            failure: (String) -> Unit, serverError: (String) -> Unit) {

        val service = RetrofitClient.getClient().create(WebService::class.java)

        val searchedReq = service.getSearchedRequests(this.agentId, name, Utilities.getHeaders())

        searchedReq.enqueue(object : Callback<APIResponse<ArrayList<InsuranceRequest>>> {
            override fun onFailure(call: Call<APIResponse<ArrayList<InsuranceRequest>>>, t: Throwable?) {
                serverError("server error occured")
            }

            override fun onResponse(call: Call<APIResponse<ArrayList<InsuranceRequest>>>, response: Response<APIResponse<ArrayList<InsuranceRequest>>>?) {
                if (response != null) {
                    if (response.isSuccessful) {
                        val data = response.body()!!.data
                        success(data)
                    } else {
                        val error = ErrorUtils.parseError(response)
                        if (error.errors != null && error.errors!!.size > 0) {
                            failure(error.errors!![0].message!!)
                        }
                    }
                }
            }
        })
    }
}
