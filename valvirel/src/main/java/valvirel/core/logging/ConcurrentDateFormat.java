package valvirel.core.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A SimpleDateFormat pattern usable from many threads: each thread formats with its own copy.
 */
final class ConcurrentDateFormat {

    private final ThreadLocal<SimpleDateFormat> formats;

    ConcurrentDateFormat(final String pattern, final Locale locale) {

        formats = new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat(pattern, locale);
            }
        };
    }

    String format(Date date) {

        return formats.get().format(date);
    }
}
