/*
 * An empty final class that declares no members.
 */
package orsc.extras;

public final class EstateTiles$$ExternalSyntheticBackport0 {
}
