/*
 * Declares the Retrofit calls the app makes for login, quotes, forms, equipment, insurance
 * requests, their documents and work orders. Relative paths are resolved against the client's base
 * URL. Every call except the version check takes a header map, such as the one User.login gets
 * from Utilities.getHeaders. Replies come wrapped in APIResponse, whose data field holds the
 * entity or list.
 */
package pps.ppssales.network_calls

import java.util.ArrayList
import java.util.HashMap

import pps.ppssales.model.APIResponse
import pps.ppssales.model.AppVersion
import pps.ppssales.model.Branch
import pps.ppssales.model.Document
import pps.ppssales.model.Form
import pps.ppssales.model.InsuranceRequest
import pps.ppssales.model.Quote
import pps.ppssales.model.SafetyEquipment
import pps.ppssales.model.User
import pps.ppssales.model.WorkOrder

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface WebService {

    /**
     * An absolute URL replaces the client's base URL for this call. It sends no header map, and
     * its reply is read as a bare AppVersion rather than an APIResponse.
     */
    @GET("https://www.app-host.example/check-version")
    abstract fun checkAppVersion(@Query("id") id: String): Call<AppVersion>

    /**
     * User.login fills this body map with exactly two keys, email and password.
     */
    @POST("users/mobil/login")
    abstract fun getUser(@Body userCredentials: HashMap<String, String>, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<User>>

    /**
     * The quote is sent as a free-form key/value map, so field names and value types are not
     * checked at compile time.
     */
    @POST("mobil/quotes")
    abstract fun createQuote(@HeaderMap headers: HashMap<String, String>, @Body quoteBody: HashMap<String, @JvmSuppressWildcards Any?>): Call<APIResponse<Quote>>

    /**
     * Same body shape as createQuote, sent with PUT to the quote's own path.
     */
    @PUT("mobil/quotes/{quoteId}")
    abstract fun editQuote(@Path("quoteId") quoteId: Int, @HeaderMap headers: HashMap<String, String>, @Body quoteBody: HashMap<String, Any?>): Call<APIResponse<Quote>>

    @GET("mobil/quotes/agent/{agentId}")
    abstract fun getMyQuotes(@Path("agentId") agentId: Int, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<ArrayList<Quote>>>

    @POST("mobil/forms")
    abstract fun createForm(@HeaderMap headers: HashMap<String, String>, @Body quoteBody: HashMap<String, Any?>): Call<APIResponse<Form>>

    @GET("mobil/forms/agent/{agentId}")
    abstract fun getMyForms(@Path("agentId") agentId: Int, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<ArrayList<Form>>>

    @GET("mobil/equipments")
    abstract fun getEquipments(@HeaderMap headers: HashMap<String, String>): Call<APIResponse<ArrayList<SafetyEquipment>>>

    @POST("insurances/mobil")
    abstract fun createInsRequest(@HeaderMap headers: HashMap<String, String>, @Body quoteBody: HashMap<String, Any?>): Call<APIResponse<InsuranceRequest>>

    @PUT("insurances/mobil/{insuranceId}")
    fun editInsuranceRequest(@Path("insuranceId") insuranceId: Int, @HeaderMap headers: HashMap<String, String>, @Body quoteBody: HashMap<String, Any?>): Call<APIResponse<InsuranceRequest>>

    /**
     * Unlike the quote and form lists, the agent here goes in a query parameter, and the path is
     * the same search path that getSearchedRequests uses with an added name.
     */
    @GET("insurances/mobil/search")
    abstract fun getMyRequests(@Query("agentId") agentId: Int, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<ArrayList<InsuranceRequest>>>

    @GET("insurances/mobil/{insuranceId}")
    fun getSingleRequest(@Path("insuranceId") insuranceId: Int, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<InsuranceRequest>>

    @POST("mobil/orders")
    abstract fun createNewWorkOrder(@HeaderMap headers: HashMap<String, String>, @Body workOrderBody: HashMap<String, Any?>): Call<APIResponse<WorkOrder>>

    /**
     * Retrofit binds parameters by their annotations, so placing the header map after the body
     * changes nothing in the request.
     */
    @PUT("mobil/orders/{workOrderId}/favorite")
    abstract fun setFavoriteUnFavorite(@Path("workOrderId") workOrderId: Int, @Body favUnFavBody: HashMap<String, Any?>, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<WorkOrder>>

    /**
     * Five methods share this path and differ only in their query parameters; this one sends none.
     */
    @GET("mobil/orders/agent/{agentId}")
    abstract fun getWorkOrders(@Path("agentId") agentId: Int, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<ArrayList<WorkOrder>>>

    /**
     * Adds name to the shared orders path; since the parameter is a non-null String, it is always
     * sent, even when empty.
     */
    @GET("mobil/orders/agent/{agentId}")
    fun getSearchedWorkOrders(@Path("agentId") agentId: Int, @Query("name") name: String, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<ArrayList<WorkOrder>>>

    /**
     * Supports and certificates are separate lists of Document for one insurance request, and
     * deleteDocument removes one by its id.
     */
    @GET("insurances/{insuranceId}/mobil/supports")
    abstract fun getListOfSupportDocumentsByInsuranceId(@Path("insuranceId") insuranceId: Int, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<ArrayList<Document>>>

    @GET("insurances/{insuranceId}/mobil/certificates")
    abstract fun getListOfDocumentsByInsuranceId(@Path("insuranceId") insuranceId: Int, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<ArrayList<Document>>>

    @DELETE("insurances/{insuranceId}/mobil/documents/{documentId}")
    abstract fun deleteDocument(@Path("insuranceId") insuranceId: Int, @Path("documentId") documentId: Int, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<Document>>

    /**
     * Retrofit appends query parameters in declaration order, so getPaginatedWorkOrders(5, 1, h)
     * requests mobil/orders/agent/5?pageNo=1.
     */
    @GET("mobil/orders/agent/{agentId}")
    fun getPaginatedWorkOrders(@Path("agentId") agentId: Int, @Query("pageNo") pageNo: Int, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<ArrayList<WorkOrder>>>

    @GET("insurances/mobil/search")
    fun getSearchedRequests(@Query("agentId") agentId: Int, @Query("name") name: String, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<ArrayList<InsuranceRequest>>>

    @GET("mobil/orders/agent/{agentId}/favorites")
    fun getFavoriteWO(@Path("agentId") agentId: Int, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<ArrayList<WorkOrder>>>

    @GET("mobil/orders/sites/agent/{agentId}")
    fun getBranches(@Path("agentId") agentId: Int, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<ArrayList<Branch>>>

    /**
     * getPaginatedBranchesWorkOrders(5, 2, 1, h) requests
     * mobil/orders/agent/5?managerId=2&pageNo=1.
     */
    @GET("mobil/orders/agent/{agentId}")
    fun getPaginatedBranchesWorkOrders(@Path("agentId") agentId: Int, @Query("managerId") managerId: Int, @Query("pageNo") pageNo: Int, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<ArrayList<WorkOrder>>>

    /**
     * Inserts status between managerId and pageNo, and all four values are always sent.
     */
    @GET("mobil/orders/agent/{agentId}")
    fun getWOsWithStatus(@Path("agentId") agentId: Int, @Query("managerId") managerId: Int, @Query("status") status: String, @Query("pageNo") pageNo: Int, @HeaderMap headers: HashMap<String, String>): Call<APIResponse<ArrayList<WorkOrder>>>
}
