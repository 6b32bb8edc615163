/*
 * Lists six outcomes, from success through retry and rate-limit cases to splitting and dropping.
 */
package unnamed;

public enum ProcessingOutcome {
    SUCCESS,
    RETRY_BACKOFF,
    RATE_LIMITED,
    UNAUTHORIZED,
    SPLIT,
    DROP_INVALID
}
