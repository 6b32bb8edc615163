/*
 * A boolean test that may throw any exception, as PassportCheckTask implements.
 */
package unnamed;

public interface ThrowingCheck {
    public abstract boolean check() throws Exception;
}
