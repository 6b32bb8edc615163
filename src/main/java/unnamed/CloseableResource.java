/*
 * Abstract AutoCloseable base; concrete subclasses must provide close().
 */
package unnamed;

public abstract class CloseableResource implements AutoCloseable {
}
