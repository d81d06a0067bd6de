/*
 * Holds the device clock as separate text parts, filled one at a time through the setters, and
 * turns them into a point in time. getDate parses and combines the parts, and formatDateString
 * shows the result with the app's date pattern or a dash placeholder.
 */
package com.ralledor.cardvr.model;

import android.content.Context;

import com.ralledor.cardvr.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The device clock as six text parts, the way the device reports it: year "2024", month "05",
 * day "17", hour "09", minute "05", second "07".
 */
public class CarDVTimestamp {
    private String year;
    private String month;
    private String day;
    private String hour;
    private String minute;
    private String second;

    public void setYear(String year) {
        this.year = year;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    /**
     * The parts as milliseconds since 1970 in the phone's time zone; null when a part is missing
     * or not a number.
     */
    public Long getDate() {
        try {
            // Uses the phone's default time zone, so the same parts give different milliseconds on
            // phones set to different zones.
            Calendar c = Calendar.getInstance();
            // Clearing drops the current time's milliseconds, which set() does not touch; without
            // it, two calls with the same parts could differ.
            c.clear();
            // Calendar months count from 0, the device's from 1.
            c.set(Integer.parseInt(year.trim()), Integer.parseInt(month.trim()) - 1, Integer.parseInt(day.trim()),
                    Integer.parseInt(hour.trim()), Integer.parseInt(minute.trim()), Integer.parseInt(second.trim()));
            // Example: the parts 2024, 05, 17, 09, 05, 07 give month index 4, that is 17 May 2024
            // 09:05:07 local time. The calendar is lenient by default, so an out-of-range part
            // such as month 13 rolls into the next year instead of failing.
            return c.getTimeInMillis();
        } catch (Exception e) {
            // A part that is still null throws NullPointerException on trim, and a non-number
            // throws NumberFormatException; both end up here.
            return null;
        }
    }

    /**
     * Text shown for the clock, "yyyy-MM-dd HH:mm:ss"; "----" when the parts do not make a date.
     */
    public String formatDateString(Context context) {
        Long date = getDate();
        if (date == null) {
            return "----";
        }
        // The pattern comes from a string resource, so that resource must hold a valid
        // SimpleDateFormat pattern.
        return new SimpleDateFormat(context.getString(R.string.date_format_yyyyMMddHHmmss)).format(new Date(date));
    }
}
