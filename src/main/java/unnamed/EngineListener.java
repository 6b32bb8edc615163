/*
 * Adds nothing to DeviceConnection; it only gives that interface a second type name.
 */
package unnamed;

public interface EngineListener extends DeviceConnection {
}
