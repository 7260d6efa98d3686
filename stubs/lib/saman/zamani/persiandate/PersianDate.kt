// Stand-in for saman.zamani.persiandate.PersianDate (library "PersianDate" by Saman Zamani, not served by
// any registry). Only the members the app calls. The calendar arithmetic is handed on to
// com.github.mfathi91:persian-date-time (com.github.mfathi91.time.PersianDate); time of day is kept in the
// device's default time zone. Months are 1-based; dayOfWeek() is 0 = Saturday .. 6 = Friday.
package saman.zamani.persiandate

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date

class PersianDate(private var timeInMilliSecond: Long) : Comparable<PersianDate> {

    constructor() : this(System.currentTimeMillis())

    constructor(date: Date) : this(date.time)

    private fun zoned(): ZonedDateTime = Instant.ofEpochMilli(timeInMilliSecond).atZone(ZoneId.systemDefault())

    private fun jalali(): com.github.mfathi91.time.PersianDate =
        com.github.mfathi91.time.PersianDate.fromGregorian(zoned().toLocalDate())

    val shYear: Int get() = jalali().year
    val shMonth: Int get() = jalali().monthValue
    val shDay: Int get() = jalali().dayOfMonth
    val grgYear: Int get() = zoned().year
    val grgMonth: Int get() = zoned().monthValue
    val grgDay: Int get() = zoned().dayOfMonth
    val hour: Int get() = zoned().hour
    val minute: Int get() = zoned().minute
    val second: Int get() = zoned().second

    /** 0 = Saturday .. 6 = Friday. */
    fun dayOfWeek(): Int = (zoned().dayOfWeek.value + 1) % 7

    fun dayName(): String = DAY_NAMES[dayOfWeek()]

    fun monthName(): String = MONTH_NAMES[shMonth - 1]

    fun toDate(): Date = Date(timeInMilliSecond)

    fun initGrgDate(year: Int, month: Int, day: Int): PersianDate =
        initGrgDate(year, month, day, 0, 0, 0)

    fun initGrgDate(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): PersianDate {
        timeInMilliSecond = LocalDate.of(year, month, day).atTime(hour, minute, second)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return this
    }

    fun initJalaliDate(year: Int, month: Int, day: Int): PersianDate =
        initJalaliDate(year, month, day, 0, 0, 0)

    fun initJalaliDate(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): PersianDate {
        val g = com.github.mfathi91.time.PersianDate.of(year, month, day).toGregorian()
        return initGrgDate(g.year, g.monthValue, g.dayOfMonth, hour, minute, second)
    }

    /** Moves this date by the given number of days (negative goes back) and returns it. */
    fun addDay(day: Int): PersianDate {
        timeInMilliSecond = zoned().plusDays(day.toLong()).toInstant().toEpochMilli()
        return this
    }

    override fun compareTo(other: PersianDate): Int = timeInMilliSecond.compareTo(other.timeInMilliSecond)

    override fun toString(): String =
        String.format("%04d/%02d/%02d %02d:%02d:%02d", shYear, shMonth, shDay, hour, minute, second)

    companion object {
        private val DAY_NAMES = arrayOf("شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه")
        private val MONTH_NAMES = arrayOf(
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
        )
    }
}
