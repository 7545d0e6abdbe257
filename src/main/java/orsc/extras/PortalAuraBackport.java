/*
 * Declares an empty class in the same package as PortalAura.
 */
package orsc.extras;

public final class PortalAuraBackport {
}
