/*
 * Defines four fixed labels for classifying a move's quality.
 */
package de.quavotix.flang_lib.analysis

enum class AnalysisMoveType {
    /**
     * Ordinals follow declaration order, GOOD being 0.
     */
    GOOD, MISTAKE, BLUNDER, RESIGN
}
