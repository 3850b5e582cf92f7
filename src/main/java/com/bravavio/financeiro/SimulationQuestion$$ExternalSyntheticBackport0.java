/*
 * Declares an empty final class in this package, with no members.
 */
package com.bravavio.financeiro;

public final class SimulationQuestion$$ExternalSyntheticBackport0 {
}
