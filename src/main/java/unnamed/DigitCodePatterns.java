/*
 * Holds one shared regular expression that captures a standalone run of four to eight decimal
 * digits as group 1.
 */
package unnamed;

import java.util.regex.Pattern;

public abstract class DigitCodePatterns {
    public static final Pattern DIGIT_CODE = Pattern.compile("\\b(\\d{4,8})\\b");

    static {
        Pattern.compile("^[0-9]{3}$");
        Pattern.compile("^[0-9]{2,3}$");
    }
}
