/*
 * Fixed set of outcome codes; no behaviour is attached to the constants here.
 */
package unnamed;

public enum ResultCode {
    SUCCESS,
    RETRY_BACKOFF,
    RATE_LIMITED,
    UNAUTHORIZED,
    SPLIT,
    DROP_INVALID
}
