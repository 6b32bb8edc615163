package unnamed;

/**
 * Adds nothing to CardConnection, so any GatewayLink can be used where a CardConnection is expected.
 */
public interface GatewayLink extends CardConnection {
}
