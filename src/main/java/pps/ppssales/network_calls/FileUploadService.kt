/*
 * Declares two Retrofit multipart uploads that post to the same documents path for one insurance
 * request. One sends a list of parts, the other a single part. Both take caller-built headers and
 * reply with the resulting Document list.
 */
package pps.ppssales.network_calls

import java.util.ArrayList
import java.util.HashMap

import okhttp3.MultipartBody

import pps.ppssales.model.APIResponse
import pps.ppssales.model.Document

import retrofit2.Call
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface FileUploadService {

    @Multipart
    @POST("insurances/{insuranceId}/mobil/multi/documents")
    abstract fun upload(@Path("insuranceId") insuranceId: Int, @HeaderMap headers: HashMap<String, String>, @Part files: ArrayList<MultipartBody.Part>): Call<APIResponse<ArrayList<Document>>>

    @Multipart
    @POST("insurances/{insuranceId}/mobil/multi/documents")
    abstract fun uploadSingleFile(@Path("insuranceId") insuranceId: Int, @HeaderMap headers: HashMap<String, String>, @Part file: MultipartBody.Part): Call<APIResponse<ArrayList<Document>>>
}
