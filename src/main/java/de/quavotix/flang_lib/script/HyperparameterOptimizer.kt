/*
 * Tunes numeric engine parameters one at a time by editing each value, rebuilding the native
 * engine with make and scoring the rebuilt binary against a dataset, with a lower metric counted
 * as better. main measures a baseline, hands each parameter to optimizeParameter and passes the
 * collected ParameterHistory list to printOptimizationSummary, which scores again and writes a
 * report through saveResultsToFile. optimizeParameter relies on testParameterValue to set a value,
 * rebuild through runMake and return the selected metric, where null stands for any failure. A
 * parameter keeps its accepted value before the next one starts, so later parameters are tuned on
 * top of earlier results and the list order matters.
 */
package de.quavotix.flang_lib.script

import java.io.File

/**
 * Automated Hyperparameter Tuning System for Flang Chess Engine
 *
 * This script systematically optimizes evaluation parameters by testing different values
 * against a labeled dataset and finding values that minimize evaluation error.
 *
 * Strategy: Local/Directional Search
 * - Test original value, value +1%, and -1%
 * - Continue optimizing in the direction of improvement until no more progress
 * - Uses compilation-based testing (slow but accurate)
 */

fun main() {
    println("=== Hyperparameter Optimization System ===\n")

    // Define all parameters to optimize
    val parameters: List<Parameter> = listOf(
        Parameter.DefineParameter(
            "EVAL_WEIGHT_MATRIX",
            "app/src/main/cpp/include/fast_evaluation.h",
            "EVAL_WEIGHT_MATRIX"
        ),
        Parameter.DefineParameter(
            "EVAL_WEIGHT_MOVEMENT",
            "app/src/main/cpp/include/fast_evaluation.h",
            "EVAL_WEIGHT_MOVEMENT"
        ),
        Parameter.DefineParameter(
            "EVAL_WEIGHT_PIECE_VALUE",
            "app/src/main/cpp/include/fast_evaluation.h",
            "EVAL_WEIGHT_PIECE_VALUE"
        ),
        Parameter.DefineParameter(
            "EVAL_WEIGHT_KINGS_EVAL",
            "app/src/main/cpp/include/fast_evaluation.h",
            "EVAL_WEIGHT_KINGS_EVAL"
        ),
        Parameter.DefineParameter(
            "EVAL_KINGS_WEIGHT_MULTIPLIER",
            "app/src/main/cpp/include/fast_evaluation.h",
            "EVAL_KINGS_WEIGHT_MULTIPLIER"
        ),
        Parameter.DefineParameter(
            "PIECE_VALUE_PAWN",
            "app/src/main/cpp/include/fast_evaluation.h",
            "PIECE_VALUE_PAWN"
        ),
        Parameter.DefineParameter(
            "PIECE_VALUE_HORSE",
            "app/src/main/cpp/include/fast_evaluation.h",
            "PIECE_VALUE_HORSE"
        ),
        Parameter.DefineParameter(
            "PIECE_VALUE_ROOK",
            "app/src/main/cpp/include/fast_evaluation.h",
            "PIECE_VALUE_ROOK"
        ),
        Parameter.DefineParameter(
            "PIECE_VALUE_FLANGER",
            "app/src/main/cpp/include/fast_evaluation.h",
            "PIECE_VALUE_FLANGER"
        ),
        Parameter.DefineParameter(
            "PIECE_VALUE_UNI",
            "app/src/main/cpp/include/fast_evaluation.h",
            "PIECE_VALUE_UNI"
        ),
        Parameter.DefineParameter(
            "PIECE_VALUE_KING",
            "app/src/main/cpp/include/fast_evaluation.h",
            "PIECE_VALUE_KING"
        )
    )

    println("Evaluating baseline...")
    println("Dataset: ${OptimizerConfig.DATASET_FILE}")
    println("Cflang: ${OptimizerConfig.CFLANG_PATH}")

    // Get baseline metric
    val baselineMetrics = try {
        // No runMake call comes before this, so the baseline scores whatever binary is already
        // built, not necessarily one built from the current source.
        calculateMetrics(OptimizerConfig.DATASET_FILE, OptimizerConfig.CFLANG_PATH)
    } catch (e: Exception) {
        println("ERROR: Exception during baseline evaluation: ${e.message}")
        e.printStackTrace()
        return
    }

    // Both a thrown exception and a null result stop the run before any source file is edited.
    if (baselineMetrics == null) {
        println("ERROR: Failed to get baseline metrics (returned null)")
        return
    }

    val baselineMetric = OptimizerConfig.METRIC_SELECTOR(baselineMetrics)
    println("Baseline metric (median error): %.2f\n".format(baselineMetric))

    // Track all parameter histories
    val results = mutableListOf<ParameterHistory>()

    // Optimize each parameter
    parameters.forEachIndexed { index, param ->
        println("[${index + 1}/${parameters.size}] Optimizing ${param.name}...")
        // Parameters run strictly in sequence; each call leaves its file at the accepted value (or
        // the original), which the next parameter's measurements then include.
        val history = optimizeParameter(param)
        results.add(history)
        println()
    }

    // Print summary
    printOptimizationSummary(results, baselineMetric, baselineMetrics)
}

/**
 * Optimize a single parameter using directional search.
 */
fun optimizeParameter(param: Parameter): ParameterHistory {
    // If the value cannot be read, the history returns right away with zero values and a MAX_VALUE
    // metric; no backup is taken and nothing is rebuilt.
    val originalValue = try {
        val value = param.currentValue
        println("  Original value: $value")
        value
    } catch (e: Exception) {
        println("  ERROR: Failed to read parameter value: ${e.message}")
        e.printStackTrace()

        return ParameterHistory(
            parameter = param,
            originalValue = 0.0,
            bestValue = 0.0,
            bestMetric = Double.MAX_VALUE,
            skipped = true,
            skipReason = "Failed to read value: ${e.message}"
        )
    }

    // bestMetric stays MAX_VALUE until the first measurement succeeds, so an exception before that
    // point leaves it there.
    val history = ParameterHistory(
        parameter = param,
        originalValue = originalValue,
        bestValue = originalValue,
        bestMetric = Double.MAX_VALUE
    )

    // Declared outside the try so the catch can restore from it and the finally can delete it.
    var backup: File? = null

    try {
        // Backup once at the start
        backup = backupFile(param.filePath)

        // First, recompile with current (original) value to ensure clean slate
        println("  Getting baseline metric with current value...")

        // Rebuilds from the unchanged value so the comparison below uses a binary built from
        // current source rather than the one main scored.
        val originalMetric = testParameterValue(param, originalValue)

        if (originalMetric == null) {
            println("  ERROR: Failed to get baseline metric")
            history.skipped = true
            history.skipReason = "Failed to get baseline metric"
            return history
        }

        println("  Baseline metric: %.2f".format(originalMetric))
        history.bestMetric = originalMetric

        // Calculate test values
        val testPlus = originalValue * 1.01
        // The first probes are a fixed plus and minus one percent, independent of STEP_SIZE; an
        // original of 100 is tested as 101 and 99.
        val testMinus = originalValue * 0.99

        println("  Testing (%.3f) and (%.3f)...".format(testPlus, testMinus))

        val metricPlus = testParameterValue(param, testPlus)
        // After this call the source holds testMinus, which is why every exit below writes a value
        // again before returning.
        val metricMinus = testParameterValue(param, testMinus)

        if (metricPlus == null || metricMinus == null) {
            println("  Compilation failed, skipping parameter")
            history.skipped = true
            history.skipReason = "Compilation failed"

            // Restore the original value and rebuild
            param.setValue(originalValue)
            // Writes the original back and rebuilds so file and binary agree; the result of this
            // rebuild is not checked.
            runMake()

            return history
        }

        // Both directions are worse - we're at a local optimum
        if (metricPlus >= originalMetric && metricMinus >= originalMetric) {
            println("  Both directions worsen metric (baseline: %.2f, up: %.2f, down: %.2f)".format(originalMetric, metricPlus, metricMinus))
            println("  Already at local optimum")
            history.skipped = true
            history.skipReason = "Already optimal"

            // Restore the original value and rebuild
            param.setValue(originalValue)
            runMake()

            return history
        }

        // When both probes score the same, the else branch chooses DOWN. Because the check above
        // failed, the chosen probe's metric is always strictly below originalMetric.
        val (direction, firstValue, firstMetric) = when {
            metricPlus < metricMinus -> {
                println("  Direction: UP (metric: %.2f vs %.2f)".format(metricPlus, metricMinus))
                Triple(OptimizerConfig.STEP_SIZE, testPlus, metricPlus)
            }
            else -> {
                println("  Direction: DOWN (metric: %.2f vs %.2f)".format(metricMinus, metricPlus))
                Triple(-OptimizerConfig.STEP_SIZE, testMinus, metricMinus)
            }
        }

        // Continue searching in the better direction
        var currentValue = firstValue
        var currentMetric = firstMetric
        // history records only accepted steps, starting with the first probe; the baseline value
        // is not in it.
        history.history.add(currentValue to currentMetric)

        var iteration = 1
        // The counter starts at 1 because firstValue is already recorded as the first step. That
        // allows at most 49 more builds.
        while (iteration < OptimizerConfig.MAX_ITERATIONS) {
            // Steps compound: if direction were 0.01, a current value of 101 would move to 102.01,
            // then 103.0301.
            val nextValue = currentValue * (1.0 + direction)

            // Check bounds
            if (nextValue <= 0) {
                // A zero or negative original makes every candidate non-positive, so such
                // parameters stop on the first loop pass.
                println("  Stopping: value would become non-positive")
                break
            }

            val nextMetric = testParameterValue(param, nextValue)

            if (nextMetric == null) {
                println("  Compilation failed at iteration $iteration")
                // After this or the next break the source file still holds the rejected nextValue;
                // the code after the loop writes currentValue back.
                break
            }

            // Check if it improves
            if (nextMetric >= currentMetric) {
                println("  Converged at iteration $iteration (metric: %.2f)".format(currentMetric))
                break
            }

            // Update
            currentValue = nextValue
            currentMetric = nextMetric
            history.history.add(nextValue to nextMetric)

            println("  Iteration $iteration: value=%.3f, metric=%.2f".format(currentValue, currentMetric))
            iteration++
        }

        // Only true when the loop ran out; each break leaves iteration below the limit.
        if (iteration >= OptimizerConfig.MAX_ITERATIONS) {
            println("  Stopped: reached maximum iterations")
        }

        // currentValue is the last accepted value, at worst firstValue, which already scored below
        // the original.
        history.bestValue = currentValue
        history.bestMetric = currentMetric

        // Set to best value and recompile once
        param.setValue(currentValue)
        // The last testParameterValue call may have built a rejected candidate, so this rebuild
        // brings the binary back in line with bestValue.
        val success = runMake()

        // bestValue and bestMetric keep the best measured value here, but the skipped flag puts
        // this parameter in the summary's skipped list.
        if (!success) {
            println("  ERROR: Failed to build with best value, restoring original")
            param.setValue(originalValue)
            runMake()
            history.skipped = true
            history.skipReason = "Failed to build with best value"
        }

        // Change is relative to the original: original 100 and best 103.03 print as 3.0%.
        println("  Best value: %.3f (%.1f%% change, metric: %.2f, improvement: %.2f)".format(
            currentValue,
            ((currentValue - originalValue) / originalValue) * 100,
            currentMetric,
            originalMetric - currentMetric
        ))

        return history

    } catch (e: Exception) {
        // Also reached when backupFile throws; backup is then still null and no restore happens.
        e.printStackTrace()
        println("  ERROR: ${e.message}")

        history.skipped = true
        history.skipReason = "Exception: ${e.message}"

        // Restore and rebuild
        backup?.let { restoreFromBackup(param.filePath, it) }
        // Rebuilds after restoring so the binary matches the restored file.
        runMake()

        return history
    } finally {
        // Clean up backup
        backup?.delete()
    }
}

/**
 * Test a single parameter value by compiling and evaluating.
 */
fun testParameterValue(param: Parameter, value: Double): Double? {
    // Set the value
    try {
        // The value is written to the source before building and is not undone here; callers
        // decide what to restore.
        param.setValue(value)

        // Verify it was set correctly
        val actualValue = param.currentValue
        // Absolute tolerance of 0.001: expecting 1.0101 and reading back 1.01 passes, while
        // reading back 1.0 fails.
        if (kotlin.math.abs(actualValue - value) > 0.001) {
            println("    ERROR: Value verification failed. Expected $value, got $actualValue")
            return null
        }
    } catch (e: Exception) {
        println("    ERROR setting value: ${e.message}")
        e.printStackTrace()
        return null
    }

    // Compile
    val success = runMake()
    // Build failure and evaluation failure both come back as null, so callers cannot tell them
    // apart.
    if (!success) return null

    // Evaluate
    val metrics = calculateMetrics(OptimizerConfig.DATASET_FILE, OptimizerConfig.CFLANG_PATH)

    if (metrics == null) {
        println("    ERROR: Evaluation failed")
        return null
    }

    return OptimizerConfig.METRIC_SELECTOR(metrics)
}

/**
 * Run 'make clean && make' and return whether it succeeded.
 */
fun runMake(): Boolean {
    // Both make runs use CFLANG_DIR as their working directory.
    val buildDir = File(OptimizerConfig.CFLANG_DIR)

    // Clean
    val cleanProcess = ProcessBuilder("make", "clean")
        .directory(buildDir)
        .redirectErrorStream(true)
        .start()

    // Output is read to the end before waitFor so the child cannot stall on a full pipe; the clean
    // step's exit code is ignored.
    cleanProcess.inputStream.bufferedReader().readText()
    cleanProcess.waitFor()

    // Build
    val buildProcess = ProcessBuilder("make")
        .directory(buildDir)
        .redirectErrorStream(true)
        .start()

    val buildOutput = buildProcess.inputStream.bufferedReader().readText()
    // readText blocks until make closes its output, after which waitFor yields the exit code.
    val buildExitCode = buildProcess.waitFor()

    if (buildExitCode != 0) {
        println("    ERROR: Compilation failed (exit code $buildExitCode):")
        // Shows at most the first 20 lines; blank lines are skipped when printing but still count
        // toward the 20.
        buildOutput.lines().take(20).forEach { line ->
            if (line.isNotBlank()) println("    $line")
        }
        // The remainder counts blank lines too: 35 output lines print "15 more lines".
        if (buildOutput.lines().size > 20) {
            println("    ... (${buildOutput.lines().size - 20} more lines)")
        }
        return false
    }

    return true
}

/**
 * Print a comprehensive summary of the optimization results.
 */
fun printOptimizationSummary(
    results: List<ParameterHistory>,
    baselineMetric: Double,
    baselineMetrics: EvalMetrics
) {
    println("\n" + "=".repeat(80))
    println("OPTIMIZATION SUMMARY")
    println("=".repeat(80))

    println("\nBaseline Metrics:")
    println("  Median error: %.2f".format(baselineMetrics.medianError))
    println("  MAE: %.2f".format(baselineMetrics.mae))
    println("  RMSE: %.2f".format(baselineMetrics.rmse))
    println("  Sign accuracy: %.1f%%".format(baselineMetrics.signAccuracy))
    println("  Correlation: %.3f".format(baselineMetrics.correlation))

    // A run that succeeded but moved less than 0.001 lands in neither list, so the two counts need
    // not add up to the total.
    val changed = results.filter { !it.skipped && kotlin.math.abs(it.bestValue - it.originalValue) > 0.001 }
    val skipped = results.filter { it.skipped }

    println("\nParameters changed: ${changed.size}/${results.size}")
    println("Parameters skipped: ${skipped.size}/${results.size}")

    if (changed.isNotEmpty()) {
        println("\n--- Changed Parameters ---")

        changed.forEach { historyItem ->
            val changePercent = ((historyItem.bestValue - historyItem.originalValue) / historyItem.originalValue) * 100

            println("\n${historyItem.parameter.name}:")
            println("  Original:  %.3f".format(historyItem.originalValue))
            println("  Optimized: %.3f (%+.1f%%)".format(historyItem.bestValue, changePercent))
            println("  Metric:    %.2f".format(historyItem.bestMetric))
            println("  Steps:     ${historyItem.history.size}")
        }
    }

    if (skipped.isNotEmpty()) {
        println("\n--- Skipped Parameters ---")
        skipped.forEach { historyItem ->
            println("${historyItem.parameter.name}: ${historyItem.skipReason}")
        }
    }

    // Get final metrics to show overall improvement
    println("\nEvaluating final metrics...")
    // Scores the binary as left by the last parameter's run, without a fresh build.
    val finalMetrics = calculateMetrics(OptimizerConfig.DATASET_FILE, OptimizerConfig.CFLANG_PATH)

    if (finalMetrics != null) {
        val finalMetric = OptimizerConfig.METRIC_SELECTOR(finalMetrics)
        val improvement = baselineMetric - finalMetric
        // Positive means the metric went down: a baseline of 10 and a final of 8 give +2.00
        // (+20.0%).
        val improvementPercent = (improvement / baselineMetric) * 100

        println("\nFinal Metrics:")
        println("  Median error: %.2f".format(finalMetrics.medianError))
        println("  MAE: %.2f".format(finalMetrics.mae))
        println("  RMSE: %.2f".format(finalMetrics.rmse))
        println("  Sign accuracy: %.1f%%".format(finalMetrics.signAccuracy))
        println("  Correlation: %.3f".format(finalMetrics.correlation))

        println("\n" + "-".repeat(80))
        println("Overall Improvement:")
        println("  Baseline metric:  %.2f".format(baselineMetric))
        println("  Final metric:     %.2f".format(finalMetric))
        println("  Improvement:      %+.2f (%+.1f%%)".format(improvement, improvementPercent))
        println("=".repeat(80))

        // Save detailed results to file
        saveResultsToFile(results, baselineMetric, finalMetric, "doc/optimization_results.txt")
        println("\nDetailed results saved to doc/optimization_results.txt")
    } else {
        println("\nERROR: Failed to get final metrics")
    }
}

/**
 * Save detailed optimization results to a file.
 */
fun saveResultsToFile(
    results: List<ParameterHistory>,
    baselineMetric: Double,
    finalMetric: Double,
    filePath: String
) {
    // Opening the writer replaces any earlier report, and use closes it even if a write throws.
    File(filePath).bufferedWriter().use { writer ->
        writer.write("=== Hyperparameter Optimization Results ===\n\n")
        writer.write("Baseline metric: %.2f\n".format(baselineMetric))
        writer.write("Final metric: %.2f\n".format(finalMetric))
        writer.write("Improvement: %+.2f (%+.1f%%)\n\n".format(
            baselineMetric - finalMetric,
            ((baselineMetric - finalMetric) / baselineMetric) * 100
        ))

        writer.write("--- Parameter Changes ---\n\n")

        results.forEach { historyItem ->
            writer.write("${historyItem.parameter.name}:\n")
            writer.write("  Original: %.3f\n".format(historyItem.originalValue))

            if (historyItem.skipped) {
                // Skipped entries show only the reason, even when a best value had been measured
                // before the skip.
                writer.write("  Status: SKIPPED (${historyItem.skipReason})\n")
            } else {
                val changePercent = ((historyItem.bestValue - historyItem.originalValue) / historyItem.originalValue) * 100
                writer.write("  Optimized: %.3f (%+.1f%%)\n".format(historyItem.bestValue, changePercent))
                writer.write("  Best metric: %.2f\n".format(historyItem.bestMetric))
                // This counts accepted steps, including the first probe, not the builds performed.
                writer.write("  Iterations: ${historyItem.history.size}\n")

                if (historyItem.history.isNotEmpty()) {
                    writer.write("  History:\n")
                    historyItem.history.forEach { (value, metric) ->
                        writer.write("    %.3f -> %.2f\n".format(value, metric))
                    }
                }
            }
            writer.write("\n")
        }
    }
}
