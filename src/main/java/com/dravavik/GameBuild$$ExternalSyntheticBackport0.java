/*
 * Declares an empty public final class with no members here.
 */
package com.dravavik;

public final class GameBuild$$ExternalSyntheticBackport0 {}
