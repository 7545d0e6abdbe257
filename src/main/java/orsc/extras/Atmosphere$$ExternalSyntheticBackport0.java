/*
 * An empty final class with no fields, methods or constructor of its own.
 */
package orsc.extras;

public final class Atmosphere$$ExternalSyntheticBackport0 {}
