/*
 * Callback that reports a chosen hour and minute as integers.
 */
package pps.ppssales.interfaces

interface SelectedTime {

     operator fun get(hour: Int,min: Int)

}
