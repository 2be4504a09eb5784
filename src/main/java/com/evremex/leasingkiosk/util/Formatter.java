/*
 * Stateless static helpers that format and parse values for display: underlined numbers,
 * capitalized words, address lines, dp to pixels, enum labels from string resources, dates in
 * several patterns and locales, Unix seconds, rounded doubles, currency formatters and URLs
 * checked before download. Several of them turn bad or missing input into an empty string, 0 or
 * null instead of throwing.
 */
package com.evremex.leasingkiosk.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.webkit.URLUtil;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dataclasses.Application;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public class Formatter {

    public static SpannableString fromIntToUnderlineString(int number) {
        String intString = Integer.toString(number);
        SpannableString underline = new SpannableString(intString);
        underline.setSpan(new UnderlineSpan(), 0, intString.length(), 0);
        return underline;
    }

    /**
     * Uppercases only the first character and each character that follows a space, and leaves the
     * rest as given. Example: "main street" becomes "Main Street". Null or empty input gives "".
     */
    public static String capitalizeString(String stringToBeCapitalize) {
        String result = "";
        if (stringToBeCapitalize != null && stringToBeCapitalize.length() > 0) {
            StringBuilder temp = new StringBuilder(stringToBeCapitalize);
            int i = 0;
            do {
                temp.replace(i, i+1, temp.substring(i, i+1).toUpperCase(Locale.US));
                // indexOf returns -1 when no space is left, which makes i 0 and ends the loop. A
                // trailing space makes i equal the length, which also ends it.
                i = temp.indexOf(" ", i) + 1;
            } while (i > 0 && i < temp.length());
            result = temp.toString();
        }
        return result;
    }

    // buildAddressLine
    public static String buildAddressLine(String address1, String city, String state, String zipcode) {
        StringBuilder bdLine = new StringBuilder(address1);
        if (bdLine.length() > 0) {
            bdLine.append(", ");
        }
        bdLine.append(city);
        if (city.length() > 0) bdLine.append(" ");
        bdLine.append(state);
        if (state.length() > 0) bdLine.append(" ");
        bdLine.append(zipcode);
        return bdLine.toString();
    }

    // buildAddressCityLine
    public static String buildAddressCityLine(String city, String state, String zipcode) {
        StringBuilder bdLine = new StringBuilder(city);
        if (bdLine.length() > 0) {
            bdLine.append(", ");
        }
        bdLine.append(state);
        if (state.length() > 0) bdLine.append(" ");
        bdLine.append(zipcode);
        return bdLine.toString();
    }

    public static int fromDipToPixel(Context context, int dip) {
        int pixel = 0;
        if (context != null) {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before truncating rounds to the nearest pixel. Example: 3 dip at density
            // 1.5 is 4.5 + 0.5, which gives 5. A null context gives 0.
            pixel = (int) (dip * scale + 0.5f);
        }
        return pixel;
    }

    /**
     * Returns the localized label for the relationship, or "" if the value matches none of the
     * listed cases.
     */
    public static String fromEnumToString(Context context, Application.OccupantRelationship relationship) {
        String relationshipStr = "";
        switch (relationship) {
            case PROSPECT:
                relationshipStr = context.getString(R.string.occupant_relationship_prospect);
                break;
            case ROOMMATE:
                relationshipStr = context.getString(R.string.occupant_relationship_roommate);
                break;
            case SPOUSE:
                relationshipStr = context.getString(R.string.occupant_relationship_spouse);
                break;
            case GUARANTOR:
                relationshipStr = context.getString(R.string.occupant_relationship_guarantor);
                break;
            case OTHER:
                relationshipStr = context.getString(R.string.occupant_relationship_other);
                break;
        }
        return relationshipStr;
    }

    public static String fromEnumToString(Context context, Application.ScreeningDecision decision) {
        String status = "";

        switch (decision) {
            case ACCEPTED:
                status = context.getString(R.string.screening_decision_accepted);
                break;
            case PENDING:
                status = context.getString(R.string.screening_decision_pending);
                break;
            case DENIED:
                status = context.getString(R.string.screening_decision_denied);
                break;
        }

        return status;
    }

    /**
     * To convert Calendar to M-D-YYYY format
     */
    public static String fromCalendarToString(Calendar c) {
        String str = "";
        if (c == null) {
        } else {
            // Uses US locale with no zero padding on month or day and a four-digit year, so the
            // output does not change with the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("M-d-yyyy", Locale.US);
            try {
                str = sdf.format(c.getTime());
            } catch (IllegalArgumentException e) {
                str = "";
            } catch (Exception e) {
                str = "";
            }
        }

        return str;
    }

    public static String fromCalendarToString(Calendar c, int format) {
        String string = "";

        if (c == null) return string;

        Date date = c.getTime();
        if (date == null) return string;

        // Any style other than SHORT, MEDIUM or LONG, for example DateFormat.FULL, falls back to
        // MEDIUM. The date then comes out in the device locale.
        int dateFormat = ((format == DateFormat.SHORT
                || format == DateFormat.MEDIUM
                || format == DateFormat.LONG) ? format : DateFormat.MEDIUM);
        DateFormat formatter =
                DateFormat.getDateInstance(dateFormat, Locale.getDefault());

        try {
            string = formatter.format(date);
        } catch (IllegalArgumentException e) { string = "";
        } catch (Exception e) {  string = ""; }

        return string;
    }

    public static String fromCalendarToStringMonthOnly(Calendar c, int format) {
        String string = "";

        if (c == null) return string;

        Date date = c.getTime();
        if (date == null) return string;

        int dateFormat = ((format == DateFormat.SHORT
                || format == DateFormat.MEDIUM
                || format == DateFormat.LONG) ? format : DateFormat.MEDIUM);
        DateFormat formatter;
        if (dateFormat == DateFormat.LONG) {
            // Four or more M letters select the full month name, so LONG gives the full name and
            // every other style the three-letter form. Both use US locale, unlike the method
            // above.
            formatter = new SimpleDateFormat("MMMMMMMMM, yyyy", Locale.US);
        } else { formatter = new SimpleDateFormat("MMM, yyyy", Locale.US); }

        try {
            string = formatter.format(date);
        } catch (Exception e) { e.printStackTrace(); }

        return string;
    }

    public static String fromCalendarToStringWithTime(Calendar c) {
        String text = "";
        if (c == null) return text;

        Date time = c.getTime();
        // Uses the default date-time style and locale, so the text varies with the device
        // settings.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();

        try {
            text = dateFormat.format(time);
        } catch (Exception e) {
            e.printStackTrace();
            text = "";
        }

        return text;
    }

    /**
     * To convert a string with MM-DD-YYYY format or variants with given divider to  a Calendar instance
     */
    public static Calendar fromStringToCalendar(String s, String divider) {
        Calendar c = null;
        if (s.length() > 0) {
            // The divider is placed between the fields of the pattern. SimpleDateFormat parses
            // leniently by default, so a month of 13 rolls into the next year instead of failing.
            // An empty or unparsable string gives null.
            DateFormat formatter = new SimpleDateFormat("M" + divider
                    + "d" + divider + "y", Locale.US);
            try {
                c = Calendar.getInstance();
                c.setTime(formatter.parse(s));
            } catch (Exception e) {
                c = null;
            }
        }
        return c;
    }

    /**
     * To convert a string with MM/DD/YYYY HH:MM:SS AM/PM to a Calendar instance
     */
    public static Calendar fromStringToCalendarWithTime(String s) {
        Calendar c = null;
        if (s.length() > 0) {
            // h is the 12-hour clock and a is the AM/PM marker, which under US locale must read AM
            // or PM. Any parse failure gives null.
            DateFormat formatter = new SimpleDateFormat("M/d/y h:m:s a", Locale.US);
            try {
                c = Calendar.getInstance();
                c.setTime(formatter.parse(s));
            } catch (Exception e) {
                c = null;
            }
        }
        return c;
    }

    /**
     * From Calendar to Unix Time in seconds
     * @param calendar  Calendar java object
     * @return  returns Unix Time, or 0 if calendar is null
     */
    public static long fromCalendarToUnixTime(Calendar calendar) {
        long unixTime = 0;
        if (calendar != null) {
            // Integer division drops the milliseconds, so converting to Unix time and back loses
            // sub-second precision.
            unixTime = calendar.getTimeInMillis()/1000;
        }
        return unixTime;
    }

    /**
     * To convert from Unix Time to a Calendar
     * @param unixTime  Unix time in seconds
     * @return  Calendar java object
     */
    public static Calendar fromUnixTimeToCalendar(long unixTime) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(unixTime * 1000);
        return c;
    }

    public static double fromStringToDouble(String number) {
        // A null or unparsable string gives 0. The result is rounded half up to two decimals.
        // Example: "3.14159" becomes 314.159, then 314, then 3.14.
        double result = 0f;
        try {
            result = Double.parseDouble(number);
        } catch (Exception e) { result = 0f; }

        // Round to two decimal places
        long i = (long)Math.pow(10, 2);
        result *= i;
        result = Math.round(result);
        result /= i;
        return result;
    }

    public static String fromDoubleToString(double number, int minDigits, int maxDigits) {
        // DecimalFormat uses the default locale, including grouping. Example: 1234.5 with both
        // limits at 2 gives "1,234.50" in a US locale.
        DecimalFormat format = new DecimalFormat();
        format.setMinimumFractionDigits(minDigits);
        format.setMaximumFractionDigits(maxDigits);
        String result = "";
        try {
            result = format.format(number);
        } catch (NumberFormatException e) {
            result = "";
        }
        return result;
    }

    /**
     * Truncates the value to int, then returns the next step above it. Anything up to 9 (including
     * 0 and negatives) gives 10, up to 99 gives 100, and up to 999 gives 1000. Larger values go to
     * the next whole thousand: 2500.7 becomes 3500, integer-divided to 3, which gives 3000. An
     * exact 3000 gives 4000.
     */
    public static int roundNumber(double value) {
        int digit = (int)value;
        if (digit <= 9) { digit = 10;
        } else if (digit <= 99) { digit = 100;
        } else if (digit <= 999) { digit = 1000;
        } else { digit = (int) (value + 1000) / 1000 * 1000; }
        return digit;
    }

    public static NumberFormat getCurrencyFormatter(String currencyCode) {
        // Uses the device locale for symbols and layout and the requested currency for the unit.
        // An invalid or null code falls back to the default locale's currency.
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        currencyFormatter.setMaximumFractionDigits(2);
        Currency currency = null;
        try {
            currency = Currency.getInstance(currencyCode);
        } catch (IllegalArgumentException e) {
            currency = Currency.getInstance(Locale.getDefault());
        } catch (Exception e) {
            currency = Currency.getInstance(Locale.getDefault());
        }
        currencyFormatter.setCurrency(currency);
        return currencyFormatter;
    }

    public static String validateUrl(String url) {
        String validatedUrl = url;
        if (URLUtil.isValidUrl(validatedUrl)) {

        } else if (validatedUrl.startsWith("http://") || validatedUrl.startsWith("https://")) {
            validatedUrl = "";
        } else {
            validatedUrl = "http://" + validatedUrl;
        }
        return validatedUrl;
    }
}
