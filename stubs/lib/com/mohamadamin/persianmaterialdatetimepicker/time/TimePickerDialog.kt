// Stand-in for com.mohamadamin.persianmaterialdatetimepicker.time.TimePickerDialog (library
// PersianMaterialDateTimePicker, not served by any registry). A small framework DialogFragment whose
// AlertDialog holds two NumberPickers (hour 0-23, minute; always 24-hour); OK hands the choice to the
// listener.
@file:Suppress("DEPRECATION")

package com.mohamadamin.persianmaterialdatetimepicker.time

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.NumberPicker

class TimePickerDialog : DialogFragment() {

    fun interface OnTimeSetListener {
        fun onTimeSet(view: TimePickerDialog, hourOfDay: Int, minute: Int)
    }

    private var callBack: OnTimeSetListener? = null
    private var hourOfDay = 0
    private var minute = 0

    @set:JvmName("setThemeDarkValue")
    var isThemeDark = false

    fun setThemeDark(themeDark: Boolean) {
        isThemeDark = themeDark
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val theme = if (isThemeDark) android.R.style.Theme_DeviceDefault_Dialog_Alert
                    else android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
        val builder = AlertDialog.Builder(activity, theme)
        val themed = builder.context
        val hourPicker = NumberPicker(themed).apply {
            minValue = 0; maxValue = 23; value = hourOfDay
        }
        val minutePicker = NumberPicker(themed).apply {
            minValue = 0; maxValue = 59; value = minute
        }
        val layout = LinearLayout(themed).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(hourPicker)
            addView(minutePicker)
        }
        return builder
            .setView(layout)
            .setPositiveButton("تایید") { _, _ ->
                callBack?.onTimeSet(this, hourPicker.value, minutePicker.value)
            }
            .setNegativeButton("انصراف", null)
            .create()
    }

    companion object {
        /**
         * is24HourMode is ignored: the stub always picks hours 0 to 23. The library shows an AM/PM
         * choice when this is false.
         */
        @JvmStatic
        fun newInstance(callback: OnTimeSetListener, hourOfDay: Int, minute: Int, is24HourMode: Boolean): TimePickerDialog =
            TimePickerDialog().also {
                it.callBack = callback
                it.hourOfDay = hourOfDay
                it.minute = minute
            }
    }
}
