/*
 * Holds one sales quote's contact, rate and audit fields and moves quotes to and from a remote
 * service through Retrofit. getQuotes asks for the quotes of the object's agentId, and
 * createOrEditQuote sends the object's fields either as a new quote or as an update to its
 * quoteId. Both build a WebService from RetrofitClient, attach Utilities.getHeaders() and enqueue
 * the call asynchronously. Results come back only through the passed lambdas: success gets the
 * data field of the response body, and a non-success status is parsed by ErrorUtils so that its
 * first error message goes to the failure lambda.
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

class Quote : Serializable
{
    // Sent in the params on both create and edit, and also used as the id that editQuote addresses
    // when ifQuoteFound is true.
    var quoteId:Int=0
    // Selects whose quotes getQuotes requests, so it must be set before that call.
    var agentId:Int=0
    var compCode:String=""
    var customerId:Int=0
    var customer:String=""
    var quoteDate:String=""
    var emailDate:String=""
    var company:String=""
    var title:String=""
    var firstName:String=""
    var lastName:String=""
    var email:String=""
    var phone:String=""
    var fax:String=""
    var address:String=""
    var city:String=""
    var state:String=""
    var zipCode:String=""
    var laborRate:Double=0.0
    var semiRate:Double=0.0
    var skillRate:Double=0.0
    var otherDesc1:String=""
    var otherRate1:Double=0.0
    var isPercent1:String=""
    var otherDesc2:String=""
    var otherRate2:Double=0.0
    var isPercent2:String=""
    var notes:String=""
    var status:String=""
    var rateDiscount:String=""
    var longitude:String=""
    var latitude:String=""
    var deviceInfo:String=""
    var creditApp:String=""
    var creationDate:String=""
    var createdBy:String=""
    var modifyDate:String=""
    var modifyBy:String=""
    var deleted:Boolean=false
    var copyTo:String=""
    var customerNotes:String=""
    var pdfToAgent:String=""

    // Returns at once, and the list arrives later through successListener. A rejected request
    // passes only the first listed error message to failureListener.
    fun getQuotes(successListener:(quotes:ArrayList<Quote>)->Unit,failureListener:(msg:String)->Unit)
    {
        val client=RetrofitClient.getClient()
        val service=client.create(WebService::class.java)

        service.getMyQuotes(agentId, Utilities.getHeaders()).enqueue(object : Callback<APIResponse<ArrayList<Quote>>>
        {
            override fun onResponse(call: Call<APIResponse<ArrayList<Quote>>>, response: Response<APIResponse<ArrayList<Quote>>>?)
            {
                if(response!=null)
                {
                    if(response.isSuccessful)
                    {
                        // A successful status is taken to carry a body, so body() is asserted
                        // non-null before data is read.
                        val quotes=response.body()!!.data
                        successListener(quotes)
                    }
                    else
                    {
                        // ErrorUtils turns the error response into an object whose errors list
                        // supplies the message shown to the caller.
                        val error= ErrorUtils.parseError(response)

                        if(error.errors!=null && error.errors!!.size>0)
                        {
                            val msg=error.errors!![0]!!.message

                            failureListener(msg!!)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<APIResponse<ArrayList<Quote>>>, t: Throwable?)
            {
                // Network or conversion failures report the fixed text "error" rather than the
                // throwable's message.
                failureListener("error")
            }

        })

    }

    // ifQuoteFound picks the endpoint, and both endpoints get the same params. Unlike getQuotes, a
    // transport failure goes to a separate serverError lambda, so callers can tell a rejected
    // request from one that got no reply.
    fun createOrEditQuote(ifQuoteFound:Boolean,success:(quote:Quote)->Unit,failure:(msg:String)->Unit,serverError:(msg:String)->Unit)
    {
        val client= RetrofitClient.getClient()
        val service=client.create(WebService::class.java)

        // Most values come from this object's fields, but some are overridden. creationDate,
        // modifyDate, quoteDate and emailDate all get Utilities.getCurrentDate(), createdBy and
        // modifyBy get the fixed "MOBIL", status is always "Draft" and deleted is false, so
        // whatever this object holds for those fields is not sent.
        val params=hashMapOf<String,Any?>("quoteId" to quoteId,"agentId" to agentId,"compCode" to compCode,"creationDate" to Utilities.getCurrentDate(),"createdBy" to "MOBIL",
            "modifyDate" to Utilities.getCurrentDate(),"modifyBy" to "MOBIL","quoteDate" to Utilities.getCurrentDate(),
            "emailDate" to Utilities.getCurrentDate(),"company" to company,"title" to title,"firstName" to firstName,
            "lastName" to lastName,"email" to email,"phone" to phone,"fax" to fax,"address" to address,"city" to city,"state" to state,"zipCode" to zipCode,
            "laborRate" to laborRate,"semiRate" to semiRate,"skillRate" to skillRate,"otherDesc1" to otherDesc1,"otherRate1" to otherRate1,
            "otherDesc2" to otherDesc2,"otherRate2" to otherRate2,"notes" to notes,"rateDiscount" to rateDiscount,
            "status" to "Draft","deleted" to false,"creditApp" to creditApp,"latitude" to latitude,"longitude" to longitude,"deviceInfo" to deviceInfo,
            "copyTo" to copyTo,"customerNotes" to customerNotes,"pdfToAgent" to pdfToAgent)


        // Declared without a value so that the if/else below assigns it exactly once as a val.
        val call: Call<APIResponse<Quote>>

        // An edit is addressed by the quote's own id.
        if(!ifQuoteFound)
            call=service.createQuote(Utilities.getHeaders(),params)
        else
            call=service.editQuote(quoteId,Utilities.getHeaders(),params)

        call.enqueue(object : Callback<APIResponse<Quote>>
        {
            override fun onResponse(call: Call<APIResponse<Quote>>?, response: Response<APIResponse<Quote>>?)
            {
                if(response!=null)
                {
                    if(response.isSuccessful)
                    {
                        // The lambda receives the quote decoded from the response, which is a
                        // separate object from this one.
                        val quote=response.body()!!.data
                        success(quote)
                    }
                    else
                    {
                        val error= ErrorUtils.parseError(response)

                        if(error.errors!=null && error.errors!!.size>0)
                        {
                            val msg=error.errors!![0]!!.message

                            failure(msg!!)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<APIResponse<Quote>>?, t: Throwable?)
            {
                // Any Throwable, including a timeout, is reported with this fixed message instead
                // of its own.
                serverError("server error occured")
            }

        })

    }
}
