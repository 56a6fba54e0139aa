/*
 * Turns a date-filter choice into a yyyy-MM-dd string. The all-dates label gives null and the
 * specified-date label returns selectedDate unchanged. Any other label gives today, or one day
 * earlier for yesterday.
 */
package com.zalretix.nativeapp;

import java.util.Calendar;
import java.util.Locale;

final class OrderDateFilter {
    private OrderDateFilter() {
    }

    static String dateFor(String selection, String selectedDate, Calendar today) {
        if ("全部日期".equals(selection)) return null;
        if ("指定日期".equals(selection)) return selectedDate;
        // The clone keeps the caller's calendar unchanged.
        Calendar date = (Calendar) today.clone();
        if ("昨天".equals(selection)) date.add(Calendar.DATE, -1);
        return String.format(Locale.US, "%04d-%02d-%02d",
                date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH));
    }
}
