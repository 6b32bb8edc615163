/*
 * Unchecked exception carrying a verified password string for the code that catches it.
 */
package unnamed;

public final class VerifiedPasswordException extends RuntimeException {
    final String verifiedPassword;

    public VerifiedPasswordException(String verifiedPassword) {
        this.verifiedPassword = verifiedPassword;
    }
}
