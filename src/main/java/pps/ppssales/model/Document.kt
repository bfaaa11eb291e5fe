/*
 * Document models a file attached to an insurance record, and its methods run the Retrofit calls
 * that list, upload and delete such files on the server. Each call builds a service from
 * RetrofitClient, adds headers from Utilities and is enqueued, so every result arrives later in a
 * Callback. The methods other than deleteDocument report back through three lambdas: success with
 * the parsed Document data, failure with the first message from ErrorUtils.parseError, and
 * serverError when the call itself fails. getSupportDocuments, uploadSingleFile and deleteDocument
 * read insuranceId from the instance, and deleteDocument also reads documentId, so these fields
 * must be set before those calls.
 */
package pps.ppssales.model

import android.content.Context
import android.view.Gravity
import android.widget.Toast

import java.io.File
import java.io.Serializable

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import pps.ppssales.ApiClient.RetrofitClient
import pps.ppssales.network_calls.FileUploadService
import pps.ppssales.network_calls.WebService
import pps.ppssales.utils.ErrorUtils
import pps.ppssales.utils.Utilities

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Document : Serializable {
    var documentId = 0
    var insuranceId = 0
    /**
     * Being lateinit, reading this before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fileToUpload: File

    var creationDate = ""
    var createdBy = ""
    var modifyDate = ""
    var modifyBy = ""
    var docUrl: String? = ""
    var name = ""
    var doc_type = 0
    var documentType = "Certificate"

    var deleted: Boolean = false
    var documentDate = ""
    var localFilePath = ""
    /**
     * These flags are nullable Booleans, so readers must handle null as well as true and false.
     */
    var isOffline : Boolean? = false
    var isUploading : Boolean? = false
    var status = ""


    /**
     * All parts go to the server in one upload call for the given insuranceId. A successful
     * response whose data is null or empty calls none of the three callbacks.
     */
    fun uploadFiles(insuranceId: Int, multipartFiles: ArrayList<MultipartBody.Part>, success: (ArrayList<Document>) -> Unit, failure: (String) -> Unit, serverError: (String) -> Unit) {
        val client = RetrofitClient.getClient().create(FileUploadService::class.java)
        client.upload(insuranceId, Utilities.getMultipartHeaders(), multipartFiles).enqueue(object : Callback<APIResponse<ArrayList<Document>>> {

            override fun onResponse(call: Call<APIResponse<ArrayList<Document>>>, response: Response<APIResponse<ArrayList<Document>>>?) {
                if (null != response) {
                    if (response.isSuccessful) {
                        // The !! throws if a successful response carries no body.
                        val data = response.body()!!.data
                        if (data != null && data.size > 0)
                            success(data)
                    } else {
                        // Only the first parsed error's message is passed on. An error body
                        // that holds no errors fails with a fixed text.
                        val error = ErrorUtils.parseError(response)
                        if (error.errors != null && error.errors!!.size > 0) {
                            failure(error.errors!!.get(0)!!.message!!)
                        } else failure("server error occured")
                    }
                }
            }

            override fun onFailure(call: Call<APIResponse<ArrayList<Document>>>, t: Throwable) {
                // The Throwable is dropped, and callers only receive the fixed text "retrying".
                serverError("retrying")
            }
        })
    }

    /**
     * Every part uses the form field "files", with the file's own name as its filename. For
     * example, /tmp/report.pdf becomes a part named "files" with filename "report.pdf".
     */
    fun prepareFilePart(file: File): MultipartBody.Part {
        val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        return MultipartBody.Part.createFormData("files", file.getName(), requestFile)
    }

    /**
     * Unlike uploadFiles, the data is passed to success without a size check, so an empty list
     * still reaches the caller.
     */
    fun getDocumentsByInsuranceId(insuranceId: Int, success: (ArrayList<Document>) -> Unit, failure: (String) -> Unit, serverError: (String) -> Unit) {
        RetrofitClient.getClient().create(WebService::class.java).getListOfDocumentsByInsuranceId(insuranceId, Utilities.getHeaders()).enqueue(object : Callback<APIResponse<ArrayList<Document>>> {
            override fun onFailure(call: Call<APIResponse<ArrayList<Document>>>?, t: Throwable?) {
                serverError("server error occured")
            }

            override fun onResponse(call: Call<APIResponse<ArrayList<Document>>>?, response: Response<APIResponse<ArrayList<Document>>>?) {
                if (null != response) {
                    if (response.isSuccessful) {
                        val data = response.body()!!.data
                        success(data)
                    } else {
                        // If the error body parses to no errors, no callback runs and the caller
                        // gets no result.
                        val error = ErrorUtils.parseError(response)
                        if (error.errors != null && error.errors!!.size > 0) {
                            failure(error.errors!!.get(0)!!.message!!)
                        }
                    }
                }
            }
        })
    }

    /**
     * The server is queried with this instance's insuranceId rather than a parameter. Responses
     * are handled the same way as in getDocumentsByInsuranceId.
     */
    fun getSupportDocuments(success: (ArrayList<Document>) -> Unit, failure: (String) -> Unit, serverError: (String) -> Unit) {
        RetrofitClient.getClient().create(WebService::class.java).getListOfSupportDocumentsByInsuranceId(this.insuranceId, Utilities.getHeaders()).enqueue(object : Callback<APIResponse<ArrayList<Document>>> {
            override fun onFailure(call: Call<APIResponse<ArrayList<Document>>>?, t: Throwable?) {
                serverError("server error occured")
            }

            override fun onResponse(call: Call<APIResponse<ArrayList<Document>>>?, response: Response<APIResponse<ArrayList<Document>>>?) {
                if (null != response) {
                    if (response.isSuccessful) {
                        val data = response.body()!!.data
                        success(data)
                    } else {
                        val error = ErrorUtils.parseError(response)
                        if (error.errors != null && error.errors!!.size > 0) {
                            failure(error.errors!!.get(0)!!.message!!)
                        }
                    }
                }
            }
        })
    }

    /**
     * The file is wrapped by prepareFilePart and sent alone, and only the first Document in the
     * returned list is handed to success.
     */
    fun uploadSingleFile(file: File, success: (Document) -> Unit, failure: (String) -> Unit, serverError: (String) -> Unit) {
        val client = RetrofitClient.getClient().create(FileUploadService::class.java)
        val filePart = prepareFilePart(file)
        client.uploadSingleFile(this.insuranceId, Utilities.getMultipartHeaders(), filePart).enqueue(object : Callback<APIResponse<ArrayList<Document>>> {
            override fun onFailure(call: Call<APIResponse<ArrayList<Document>>>, t: Throwable?) {
                serverError("server error occured")
            }

            override fun onResponse(call: Call<APIResponse<ArrayList<Document>>>, response: Response<APIResponse<ArrayList<Document>>>?) {
                if (null != response) {
                    if (response.isSuccessful) {
                        val data = response.body()!!.data
                        // An empty or null list in a successful response calls no callback.
                        if (data != null && data.size > 0)
                            success(data.get(0))
                    } else {
                        val error = ErrorUtils.parseError(response)
                        if (error.errors != null && error.errors!!.size > 0) {
                            failure(error.errors!!.get(0)!!.message!!)
                        } else failure("server error occured")
                    }
                }
            }
        })
    }

    /**
     * The delete is addressed by this instance's insuranceId and documentId. The outcome is shown
     * only as a short centred Toast on context, and a successful delete shows nothing, so callers
     * cannot learn the result from this method.
     */
    fun deleteDocument(context: Context) {
        RetrofitClient.getClient().create(WebService::class.java).deleteDocument(this.insuranceId, this.documentId, Utilities.getHeaders()).enqueue(object : Callback<APIResponse<Document>> {
            override fun onFailure(call: Call<APIResponse<Document>>?, t: Throwable?) {
                val toast = Toast.makeText(context, "server error occured", Toast.LENGTH_SHORT)
                // Gravity.CENTER with zero offsets places the toast in the middle of the screen.
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }

            override fun onResponse(call: Call<APIResponse<Document>>?, response: Response<APIResponse<Document>>?) {
                if (null != response) {
                    if (!response.isSuccessful) {
                        val error = ErrorUtils.parseError(response)
                        // A failed response whose error body holds no errors shows no toast at
                        // all.
                        if (error.errors != null && error.errors!!.size > 0) {
                            val toast = Toast.makeText(context, error.errors!!.get(0)!!.message, Toast.LENGTH_SHORT)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }
                    }
                }
            }
        })
    }
}
