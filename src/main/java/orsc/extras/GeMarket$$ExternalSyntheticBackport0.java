/*
 * Declares an empty final class with no fields or methods.
 */
package orsc.extras;

public final class GeMarket$$ExternalSyntheticBackport0 {}
