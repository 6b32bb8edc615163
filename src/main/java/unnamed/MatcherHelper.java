/*
 * Static pass-throughs to Matcher.appendReplacement and appendTail, for building a replaced string
 * piece by piece.
 */
package unnamed;

import java.util.regex.Matcher;

public abstract class MatcherHelper {
    
    public static void appendReplacement(Matcher matcher, StringBuilder sb, String replacement) {
        matcher.appendReplacement(sb, replacement);
    }
    
    public static void appendTail(Matcher matcher, StringBuilder sb) {
        matcher.appendTail(sb);
    }
}
