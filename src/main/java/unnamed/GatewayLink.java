package unnamed;

/**
 * Adds nothing to ActiveCard, so any GatewayLink can be used where an ActiveCard is expected.
 */
public interface GatewayLink extends ActiveCard {
}
