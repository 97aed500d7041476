/*
 * Formats a Joda DateTime as text with a Joda pattern.
 */
package si.valrinia.next.mobile.common.conversion;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class GConv {

    public static String dtToDtStr(DateTime dateTime, String pattern) {
        // A pattern that Joda cannot parse throws IllegalArgumentException.
        return DateTimeFormat.forPattern(pattern).print(dateTime);
    }
}
