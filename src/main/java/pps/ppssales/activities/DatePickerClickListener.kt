/*
 * Handles a click by opening the screen's date picker and writing the chosen date and its weekday
 * name into the screen's date and day text views. Only when the device runs exactly Lollipop are
 * dates before the current date refused with a snackbar; other versions accept any date.
 */
package pps.ppssales.activities

import android.os.Build
import android.view.View
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import pps.ppssales.R
import pps.ppssales.interfaces.SelectedDate
import pps.ppssales.utils.Utilities

class DatePickerClickListener(private val screen : CreateNewWorkOrderScreen) : View.OnClickListener {

    override fun onClick(v: View?) {
        screen.showDatePicker(object : SelectedDate {
            override fun get(selectedDateString: String, selectedDate: Date, currentDate: Date) {
                // The check is `==`, not `>=`, so the past-date check runs on this one API level
                // only.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    // Compares epoch milliseconds, so a time earlier on the same day also counts
                    // as past if currentDate carries the current time.
                    if (selectedDate.time < currentDate.time) {
                        Utilities.showSnackbar(screen.findViewById(R.id.reviewWO), "Previous date can't be selected")
                        return
                    }
                    val selectedDateView : TextView? = screen.findViewById(R.id.selectDateWO)
                    selectedDateView?.text = selectedDateString
                    // "EEEE" gives the full weekday name in the default locale, for example
                    // "Monday".
                    val selectedDay = SimpleDateFormat("EEEE").format(selectedDate.time)
                    val day : TextView? = screen.findViewById(R.id.selectDayWO)
                    day?.text = selectedDay
                } else {
                    val selectedDateView : TextView? = screen.findViewById(R.id.selectDateWO)
                    selectedDateView?.text = selectedDateString
                    val selectedDay = SimpleDateFormat("EEEE").format(selectedDate.time)
                    val day : TextView? = screen.findViewById(R.id.selectDayWO)
                    day?.text = selectedDay
                }
            }
        })
    }

}
