/*
 * Represents one safety-equipment item with a description, a position and a checked flag, and
 * fetches the full list of items from the remote service. getEquipments builds a WebService from
 * RetrofitClient, sends Utilities.getHeaders() and enqueues the call. It then reports through
 * lambdas: the body's data list on success, the first parsed error message on a rejected response,
 * or a fixed message on transport failure. None of the instance's own fields go into the request.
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

class SafetyEquipment : Serializable
{
    var description:String=""
    var position:Int=0
    var isChecked:Boolean=false

    fun getEquipments(success:(equipments:ArrayList<SafetyEquipment>)->Unit, failure:(msg:String)->Unit)
    {
        val client=RetrofitClient.getClient()

        val service=client.create(WebService::class.java)

        service.getEquipments(Utilities.getHeaders()).enqueue(object : Callback<APIResponse<ArrayList<SafetyEquipment>>>
        {
            override fun onResponse(call: Call<APIResponse<ArrayList<SafetyEquipment>>>?, response: Response<APIResponse<ArrayList<SafetyEquipment>>>?)
            {
                if(response!=null)
                {
                    if(response.isSuccessful)
                    {
                        val equipments=response.body()!!.data

                        success(equipments)
                    }
                    else
                    {
                        val error=ErrorUtils.parseError(response)

                        if(error.errors!=null && error.errors!!.size>0)
                        {
                            val msg=error.errors!![0]!!.message

                            // Only the first error's message is passed on, even when the server
                            // returns several.
                            failure(msg!!)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<APIResponse<ArrayList<SafetyEquipment>>>?, t: Throwable?)
            {
                failure("server error occured")
            }

        })

    }
}
