/*
 * Tracks one parameter's tuning state: its original value, best value and metric, a pair history,
 * and skip status.
 */
package de.quavotix.flang_lib.script

data class ParameterHistory(
    val parameter: Parameter,
    val originalValue: Double,
    var bestValue: Double,
    var bestMetric: Double,
    val history: MutableList<Pair<Double, Double>> = mutableListOf(),
    var skipped: Boolean = false,
    var skipReason: String? = null
)
