/*
 * Wraps a server reply: status, typed payload, errors and page count.
 */
package pps.ppssales.model

class APIResponse<T>(data: T) {
    var status: String = ""
    var data: T = data
    lateinit var errors: List<APIError>
    var totalPages: Int = -1
}
