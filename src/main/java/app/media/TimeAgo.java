/*
 * Computes ages and renders localized relative-time text. Both formatters take the gap between now
 * and the given time in milliseconds and pick the coarsest unit that fits, using truncating
 * integer division. A gap over four weeks prints the full date, then come weeks and then days.
 * formatRelativeTime continues to hours, minutes and a less-than-a-minute phrase. formatLastSeen
 * instead prefixes a gender-specific phrase and, for gaps under a day, prints today or yesterday
 * with the clock time. The same unit string is used whatever the count.
 */
package app.media;

import android.content.Context;
import android.text.format.DateUtils;

import com.rennonix.dating.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeAgo {

    /**
     * Subtracts the birth year from the current year, then one more if this year's birthday has
     * not arrived. For example, someone born 20 May 2000 is 23 on 10 May 2024 and 24 on 20 May.
     */
    public static int getAge(Date dateOfBirth) {
        int age;

        Calendar today = Calendar.getInstance();
        Calendar birthDate = Calendar.getInstance();

        birthDate.setTime(dateOfBirth);
        age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);

        return ((today.get(Calendar.MONTH) < birthDate.get(Calendar.MONTH)) || ((today.get(Calendar.MONTH) == birthDate.get(Calendar.MONTH)) && (today.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH)))) ? age - 1 : age;
    }

    private static String getHeWasText(Context context, boolean isFemale) {
        return context.getString(isFemale ? R.string.she_was : R.string.he_was);
    }

    public static String formatLastSeen(Date time, Context context, boolean isFemale) {
        Date now = new Date();
        long diff = now.getTime() - time.getTime();
        // Truncation means 13 days gives week 1, while 6 days gives week 0 and days 6.
        int week = (int) (diff / DateUtils.WEEK_IN_MILLIS);
        int days = (int) (diff / DateUtils.DAY_IN_MILLIS);
        String ago = " " + context.getString(R.string.ago);

        SimpleDateFormat formatter = new SimpleDateFormat("EEE d MMMM yyyy", Locale.getDefault());
        // Only more than 28 days shows the full date; exactly 28 days shows 4 weeks.
        if (diff > DateUtils.WEEK_IN_MILLIS * 4) {
            return getHeWasText(context, isFemale) + " " + context.getString(R.string.at) + " " + formatter.format(time);
        } else if (week > 0) {
            return getHeWasText(context, isFemale) + " " + week + " " + context.getString(R.string.week) + ago;
        } else if (days >= 1) {
            return getHeWasText(context, isFemale) + " " + days + " " + context.getString(R.string.day) + ago;
        } else {
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            c1.setTime(now);
            c2.setTime(time);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

            String text;
            // Under a day, the day of month decides the wording: 23:30 seen at 00:15 the next day
            // reads as yesterday, while 08:00 seen at 20:00 the same day reads as today.
            if (c1.get(Calendar.DATE) != c2.get(Calendar.DATE)) {
                text = (isFemale ? context.getString(R.string.she_was_yesterday) : context.getString(R.string.he_was_yesterday)) + " " + context.getString(R.string.at) + " ";
            } else {
                text = (isFemale ? context.getString(R.string.she_was_today) : context.getString(R.string.he_was_today)) + " " + context.getString(R.string.at) + " ";
            }
            return text + sdf.format(time);
        }
    }

    /**
     * Same thresholds as formatLastSeen without the subject phrase. For example, a 90-minute gap
     * gives hours 1 and prints 1 with the hour string and ago.
     */
    public static String formatRelativeTime(Date time, Context context) {
        long diff = new Date().getTime() - time.getTime();
        int week = (int) (diff / DateUtils.WEEK_IN_MILLIS);
        int days = (int) (diff / DateUtils.DAY_IN_MILLIS);
        int hours = (int) (diff / DateUtils.HOUR_IN_MILLIS);
        int min = (int) (diff / DateUtils.MINUTE_IN_MILLIS);
        long seconds = diff / DateUtils.SECOND_IN_MILLIS;
        String ago = " " + context.getString(R.string.ago);

        if (diff > DateUtils.WEEK_IN_MILLIS * 4) {
            SimpleDateFormat formatter = new SimpleDateFormat("EEE d MMMM yyyy", Locale.getDefault());
            return formatter.format(time);
        } else if (week > 0) {
            return week + " " + context.getString(R.string.week) + ago;
        } else if (days > 0) {
            return days + " " + context.getString(R.string.day) + ago;
        } else if (hours > 0) {
            return hours + " " + context.getString(R.string.hour) + ago;
        } else if (min > 0) {
            return min + " " + context.getString(R.string.min) + ago;
        } else {
            return context.getString(R.string.less_min) + ago;
        }
    }
}
