/*
 * Holds production and test version values plus an error text.
 */
package pps.ppssales.model

class AppVersion() {
    var production: String = "0"
    var test: Float = 0.0f
    var error: String = ""
}
