/*
 * Provides two small helpers: one unboxes a List<Integer> into an int[] in the same order, and one
 * formats a Calendar's instant in the default locale's date-time style.
 */
package pr.adcda.bilbaora.settings;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public final class ConversionUtils {
    /**
     * Creates a int array from an Integer list
     */
    public static int[] toIntArray(List<Integer> integers) {
        int[] ints = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        // A null element in the list throws NullPointerException when it is unboxed.
        for (int i = 0; i < ints.length; i++) {
            ints[i] = iterator.next();
        }
        return ints;
    }

    public static String formatDateTime(Calendar calendar) {
        return DateFormat.getDateTimeInstance().
                format(calendar.getTime());
    }

}
