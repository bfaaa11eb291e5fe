/*
 * Turns a failed Retrofit response's error body into an APIError, using the converter from the
 * shared Retrofit client. If reading the body throws IOException, it falls back to an empty
 * APIError.
 */
package pps.ppssales.utils

import java.io.IOException
import pps.ppssales.ApiClient.RetrofitClient
import pps.ppssales.model.APIError
import retrofit2.Response

class ErrorUtils {
    companion object {
        fun parseError(response: Response<*>): APIError {
            val converter = RetrofitClient.getClient()
                    .responseBodyConverter<APIError>(APIError::class.java, arrayOfNulls(0))
            var error: APIError
            try {
                error = converter!!.convert(response.errorBody())!!
            } catch (e: IOException) {
                error = APIError()
            }
            return error
        }
    }

}
