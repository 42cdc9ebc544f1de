/*
 * Holds fixed optimizer settings: an iteration cap, a step size, a selector that picks
 * medianError, and file paths.
 */
package de.quavotix.flang_lib.script

object OptimizerConfig {
    const val MAX_ITERATIONS = 50
    const val STEP_SIZE = 0.01

    val METRIC_SELECTOR: (EvalMetrics) -> Double = { it.medianError }

    const val CFLANG_DIR = "cflang"
    const val CFLANG_PATH = "./cflang/cflang"
    const val DATASET_FILE = "doc/eval_dataset_4.txt"
}
