/*
 * An abstract base that adds nothing to AutoCloseable. Concrete subclasses must implement close()
 * and can be used in try-with-resources.
 */
package unnamed;

public abstract class ResourceHandle implements AutoCloseable {
}
