/*
 * Handles a click by opening the screen's time picker, turning the chosen hour and minute into a
 * 12-hour string such as "02:30 PM" and writing it to the screen's time view. The AM/PM marker
 * comes from the default locale, so its lowercase or dotted forms are rewritten to "AM" and "PM".
 */
package pps.ppssales.activities

import android.view.View
import android.widget.TextView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import pps.ppssales.R
import pps.ppssales.interfaces.SelectedTime

class TimePickerClickListener(private val screen : CreateNewWorkOrderScreen) : View.OnClickListener {

    override fun onClick(v: View?) {
        screen.showTimePicker(object : SelectedTime {
            override fun get(selectedHour: Int, selectedMin: Int) {
                val sdf = SimpleDateFormat("HH:mm")
                var date: Date? = null
                var displayFormat: SimpleDateFormat? = null
                try {
                    // Builds an unpadded string, for example 14 and 5 give "14:5". The default
                    // lenient parse still reads it as 14:05.
                    date = sdf.parse("$selectedHour:$selectedMin")
                    displayFormat = SimpleDateFormat("hh:mm aa")

                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                // Continuing the example, "hh:mm aa" formats 14:05 as "02:05 pm" or "02:05 PM",
                // depending on the locale's marker.
                var selectedTime = displayFormat!!.format(date)
                // "a.m." is checked before "am" because "a.m." does not contain "am". "pm" and
                // "p.m." are likewise distinct strings, so each form hits only its own branch.
                if (selectedTime.contains("a.m.")) {
                    selectedTime = selectedTime.replace("a.m.", "AM")
                } else if (selectedTime.contains("am")) {
                    selectedTime = selectedTime.replace("am", "AM")
                } else if (selectedTime.contains("pm")) {
                    selectedTime = selectedTime.replace("pm", "PM")
                } else if (selectedTime.contains("p.m.")) {
                    selectedTime = selectedTime.replace("p.m.", "PM")
                }
                val selectedTimeView: TextView? = screen.findViewById(R.id.selectTimeWO)
                selectedTimeView?.text = selectedTime
            }
        })
    }

}
