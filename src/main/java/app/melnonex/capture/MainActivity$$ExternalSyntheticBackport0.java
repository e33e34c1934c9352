/*
 * Declares an empty final class in this package with no members.
 */
package app.melnonex.capture;

public final class MainActivity$$ExternalSyntheticBackport0 {}
