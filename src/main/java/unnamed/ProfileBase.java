/*
 * Abstract subclass of BaseTask that adds no members.
 */
package unnamed;

public abstract class ProfileBase
extends BaseTask {
}
