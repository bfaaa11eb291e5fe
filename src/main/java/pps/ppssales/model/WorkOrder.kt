/*
 * Holds one work order's details and talks to the work-order web service for it: creating an
 * order, listing an agent's orders, searching them by name and toggling the favorite flag. Each
 * network method makes a WebService from RetrofitClient and sends the headers from
 * Utilities.getHeaders(). It enqueues the call and returns at once; the result comes back later
 * through the caller's lambdas. success receives the response data, failure receives the first
 * message the server's error body gives, and serverError receives a fixed text when the request
 * itself fails. The fields must be filled in first, because the methods read them as request
 * parameters.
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
 * Serializable, so an instance can be passed whole through Java serialization; the network methods
 * read its current field values at call time.
 */
class WorkOrder : Serializable{
    /**
     * Not sent when creating an order; setFavoriteUnFavorite uses it both as the path argument and
     * in the body.
     */
    var workOrderId: Int = 0
    var agentId: Int = 0
    var siteId: Int = 0
    /**
     * createNewWorkOrder does not read this, modifyDate or orderDate; it sends
     * Utilities.getCurrentDate() for all three.
     */
    var creationDate: String = ""
    /**
     * This default, modifyBy's, newAccount's "Y" and status's "Draft" go to the server on create
     * unless the caller overwrites them first.
     */
    var createdBy: String = "SELF"
    var modifyDate: String = ""
    var modifyBy: String = "SELF"
    var orderDate: String = ""
    var takenBy: String = ""
    var company: String = ""
    var address: String = ""
    var person: String = ""
    var phone: String = ""
    var jobNumber: String = ""
    var ccip: String = ""
    var ocip: String = ""
    var rocip: String = ""
    var certifiedPayroll: String = ""
    var dayToReport: String = ""
    var dateToReport: String = ""
    var timeToReport: String = ""
    var whereToReport: String = ""
    var reportToWhom: String = ""
    var workers: Int = 0
    var workToPerformed: String = ""
    var safetyEquipment: String = ""
    var other: String = ""
    var specialRequest: String = ""
    var territory: String = ""
    var newAccount: String = "Y"
    var billRate: Float = 0F
    var payRate: Float = 0F
    var latitude: String = ""
    var longitude: String = ""
    var deviceInfo: String = ""
    /**
     * createNewWorkOrder sends a literal false for "deleted", whatever this field holds.
     */
    var deleted: Boolean = false
    var emailTo: String = ""
    var copyTo: String = ""
    var notifyTo: String = ""
    var confirmedBy: String = ""
    var status: String = "Draft"
    var favorite: String = ""
    var project: String = ""
    var accountNo: String = ""
    var branchName: String = ""
    var newJobSite: String = ""
    var isResume: Boolean = false

    /**
     * On a 2xx reply, success gets the WorkOrder that the server returns, not this instance.
     */
    fun createNewWorkOrder(success: (workOrder: WorkOrder) -> Unit, failure: (message: String) -> Unit, serverError: (message: String) -> Unit) {

        val webservice = RetrofitClient.getClient().create(WebService::class.java)

        // Values are typed Any? so Int, Float and String fields can share one map.
        val workOrderParams = HashMap<String, Any?>()
        workOrderParams.put("agentId", agentId)
        workOrderParams.put("siteId", siteId)
        // The three date fields each call getCurrentDate separately.
        workOrderParams.put("creationDate", Utilities.getCurrentDate())
        workOrderParams.put("createdBy", createdBy)
        workOrderParams.put("modifyDate", Utilities.getCurrentDate())
        workOrderParams.put("modifyBy", modifyBy)
        workOrderParams.put("orderDate", Utilities.getCurrentDate())
        workOrderParams.put("company", company)
        workOrderParams.put("address", address)
        workOrderParams.put("person", person)
        workOrderParams.put("phone", phone)
        workOrderParams.put("jobNumber", jobNumber)
        workOrderParams.put("ccip", ccip)
        workOrderParams.put("ocip", ocip)
        workOrderParams.put("rocip", rocip)
        workOrderParams.put("certifiedPayroll", certifiedPayroll)
        workOrderParams.put("dayToReport", dayToReport)
        workOrderParams.put("dateToReport", dateToReport)
        workOrderParams.put("timeToReport", timeToReport)
        workOrderParams.put("whereToReport", whereToReport)
        workOrderParams.put("reportToWhom", reportToWhom)
        workOrderParams.put("workers", workers)
        workOrderParams.put("workToPerformed", workToPerformed)
        workOrderParams.put("safetyEquipment", safetyEquipment)
        workOrderParams.put("other", other)
        workOrderParams.put("specialRequest", specialRequest)
        workOrderParams.put("newAccount", newAccount)
        workOrderParams.put("billRate", billRate)
        workOrderParams.put("payRate", payRate)
        workOrderParams.put("latitude", latitude)
        workOrderParams.put("longitude", longitude)
        workOrderParams.put("deviceInfo", deviceInfo)
        workOrderParams.put("deleted", false)
        workOrderParams.put("status", status)
        workOrderParams.put("favorite", favorite)
        workOrderParams.put("project", project)
        workOrderParams.put("accountNo", accountNo)
        workOrderParams.put("takenBy", takenBy)
        workOrderParams.put("copyTo", copyTo)

        // enqueue runs the request in the background, so this method returns before any lambda is
        // called; callers must not expect the result right after the call.
        webservice.createNewWorkOrder(Utilities.getHeaders(), workOrderParams).enqueue(object : Callback<APIResponse<WorkOrder>> {
            override fun onFailure(call: Call<APIResponse<WorkOrder>>?, t: Throwable?) {
                // The Throwable is dropped, so every transport error reaches serverError with the
                // same text.
                serverError("server error occured")
            }

            override fun onResponse(call: Call<APIResponse<WorkOrder>>?, response: Response<APIResponse<WorkOrder>>?) {

                when {
                    // If Retrofit hands back a null response, no lambda is called at all.
                    response != null -> {
                        when {
                            response.isSuccessful -> {
                                // A successful reply with no body or null data throws inside the
                                // callback instead of reaching failure.
                                success(response.body()?.data ?: throw NullPointerException())
                            }
                            else -> {

                                // For a non-2xx reply, only the first entry of the parsed errors
                                // is reported; if errors is null or empty, neither failure nor any
                                // other lambda runs.
                                val error: APIError = ErrorUtils.parseError(response)
                                when {
                                    (error.errors != null) -> {
                                        when {
                                            (error.errors!!.size > 0) -> {
                                                // A first error whose message is null makes the !!
                                                // throw.
                                                failure(error.errors?.get(0)?.message!!)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
    }


    /**
     * The two flags choose the endpoint. For example, isFavorite=true with
     * isPaginationApplied=false calls getFavoriteWO and ignores currentPage. On success,
     * totalPages is called before success.
     */
    fun getMyAllWorkOrders(currentPage: Int, isFavorite: Boolean, isPaginationApplied: Boolean, success: (workOrders: ArrayList<WorkOrder>?) -> Unit, failure: (message: String) -> Unit, serverError: (message: String) -> Unit, totalPages: (pages: Int) -> Unit) {

        val webservice = RetrofitClient.getClient().create(WebService::class.java)
        // Starts null; the four branches below cover every flag combination, so one of them always
        // assigns it.
        var call: Call<APIResponse<ArrayList<WorkOrder>>>? = null

        when {
            (isFavorite && isPaginationApplied) -> {
                // Favorite orders, one page at a time.
                call = webservice.getPaginatedWorkOrders(agentId, currentPage, Utilities.getHeaders())
            }
            (isFavorite && !isPaginationApplied) -> {
                call = webservice.getFavoriteWO(agentId, Utilities.getHeaders())
            }
            (!isFavorite && isPaginationApplied) -> {
                // Without favorites, the status is fixed to "Pending" and agentId is passed in
                // both of the first two positions.
                call = webservice.getWOsWithStatus(agentId, agentId, "Pending", currentPage, Utilities.getHeaders())
            }
            (!isFavorite && !isPaginationApplied) -> {
                // Same endpoint as the paginated case, but the first argument is 0 instead of
                // agentId; currentPage is still passed.
                call = webservice.getWOsWithStatus(0, agentId , "Pending", currentPage, Utilities.getHeaders())
            }
        }

        when {
            call != null -> {
                call.enqueue(object : Callback<APIResponse<ArrayList<WorkOrder>>> {
                    override fun onFailure(call: Call<APIResponse<ArrayList<WorkOrder>>>?, t: Throwable?) {
                        serverError("server error occured")
                    }

                    override fun onResponse(call: Call<APIResponse<ArrayList<WorkOrder>>>?, response: Response<APIResponse<ArrayList<WorkOrder>>>?) {

                        when {
                            response != null -> {
                                when {
                                    response.isSuccessful -> {
                                        // A null body (or null totalPages) throws here, so neither
                                        // totalPages nor success is called.
                                        totalPages(response.body()?.totalPages ?: throw NullPointerException())
                                        // The list handed to success may be null, which its
                                        // parameter type allows.
                                        success(response.body()?.data)
                                    }
                                    else -> {

                                        // Error handling is the same as in createNewWorkOrder: the
                                        // first message only, and silence if the error list is
                                        // null or empty.
                                        val error: APIError = ErrorUtils.parseError(response)
                                        when {
                                            (error.errors != null) -> {
                                                when {
                                                    (error.errors!!.size > 0) -> {
                                                        failure(error.errors?.get(0)?.message!!)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Searches only the orders of this instance's agentId for the given name.
     */
    fun getSearchedWorkOrders(name: String, success: (workOrders: ArrayList<WorkOrder>) -> Unit, failure: (message: String) -> Unit, serverError: (message: String) -> Unit) {

        val webservice = RetrofitClient.getClient().create(WebService::class.java)

        webservice.getSearchedWorkOrders(agentId, name, Utilities.getHeaders()).enqueue(object : Callback<APIResponse<ArrayList<WorkOrder>>> {
            override fun onFailure(call: Call<APIResponse<ArrayList<WorkOrder>>>?, t: Throwable?) {
                serverError("server error occured")
            }

            override fun onResponse(call: Call<APIResponse<ArrayList<WorkOrder>>>?, response: Response<APIResponse<ArrayList<WorkOrder>>>?) {

                when {
                    response != null -> {
                        when {
                            response.isSuccessful -> {
                                // body()!! throws if a successful reply has no body, so success is
                                // skipped.
                                success(response.body()!!.data)
                            }
                            else -> {

                                // Only the first server error message reaches failure; an empty or
                                // null list reports nothing.
                                val error: APIError = ErrorUtils.parseError(response)
                                when {
                                    (error.errors != null) -> {
                                        when {
                                            (error.errors!!.size > 0) -> {
                                                failure(error.errors?.get(0)?.message!!)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })

    }

    /**
     * The caller sets favorite to the wanted value before calling; it is sent with workOrderId and
     * agentId. success receives the WorkOrder the server returns, and this instance is not
     * updated.
     */
    fun setFavoriteUnFavorite(success: (status: WorkOrder) -> Unit, failure: (message: String) -> Unit, serverError: (message: String) -> Unit) {

        val webservice = RetrofitClient.getClient().create(WebService::class.java)

        val workOrderFavoriteParams = HashMap<String, Any?>()
        workOrderFavoriteParams.put("workOrderId", workOrderId)
        workOrderFavoriteParams.put("agentId", agentId)
        workOrderFavoriteParams.put("favorite", favorite)

        // workOrderId is passed as a separate argument and is also in the body map.
        webservice.setFavoriteUnFavorite(workOrderId, workOrderFavoriteParams, Utilities.getHeaders()).enqueue(object : Callback<APIResponse<WorkOrder>> {
            override fun onFailure(call: Call<APIResponse<WorkOrder>>, t: Throwable?) {
                // Like the other methods, the cause of the failure is not passed on.
                serverError("server error occured")
            }

            override fun onResponse(call: Call<APIResponse<WorkOrder>>?, response: Response<APIResponse<WorkOrder>>?) {

                when {
                    response != null -> {
                        when {
                            response.isSuccessful -> {
                                // A missing body throws from the !! instead of calling failure.
                                success(response.body()!!.data)
                            }
                            else -> {

                                // If the server sends no error entries, the caller gets no
                                // callback and must not wait on one.
                                val error: APIError = ErrorUtils.parseError(response)
                                when {
                                    (error.errors != null) -> {
                                        when {
                                            (error.errors!!.size > 0) -> {
                                                // Only the first error's message is forwarded; a
                                                // null message throws.
                                                failure(error.errors?.get(0)?.message!!)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
    }
}
