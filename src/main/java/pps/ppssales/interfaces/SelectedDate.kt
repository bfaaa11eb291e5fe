/*
 * Callback carrying a date string plus selected and current Date values.
 */
package pps.ppssales.interfaces

import java.util.Date

interface SelectedDate{

    operator fun get(date: String, selectedDate: Date, currentDate: Date)

}
