/*
 * Builds one Retrofit instance on the first getClient call, with a fixed base URL and a Gson
 * converter, then returns that same instance on every later call.
 */
package pps.ppssales.ApiClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitClient {

    companion object {
        var retrofit : Retrofit ?= null

        fun getClient() : Retrofit {
            if(retrofit == null) {
                retrofit = Retrofit.Builder()
                        .baseUrl("https://sales-api.example/api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()

            }

            return  retrofit!!
        }
    }
}
