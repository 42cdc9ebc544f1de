package de.quavotix.flang_lib.script

import java.io.File
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * Errors are engine evaluation minus expected evaluation; signAccuracy is a percentage.
 */
data class EvalMetrics(
    val medianError: Double,
    val mae: Double,
    val rmse: Double,
    val signAccuracy: Double,
    val correlation: Double
)

/**
 * Runs `<cflangPath> <datasetPath>` once and compares the engine's evaluations with the dataset's.
 * Each non-blank dataset line is `<position>;<expected evaluation>`, and the engine prints one
 * evaluation a line in the same order. Returns null when the engine exits non-zero or does not
 * print exactly one number per dataset line.
 */
fun calculateMetrics(datasetPath: String, cflangPath: String): EvalMetrics? {
    val expected = File(datasetPath).readLines()
        .filter { it.isNotBlank() }
        .map { it.substringAfterLast(';').trim().toDouble() }

    val process = ProcessBuilder(cflangPath, datasetPath)
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()
    val output = process.inputStream.bufferedReader().readText()
    if (process.waitFor() != 0) return null

    val actual = output.lines()
        .filter { it.isNotBlank() }
        .map { it.trim().toDoubleOrNull() ?: return null }
    if (actual.size != expected.size) return null

    val errors = actual.zip(expected) { a, e -> a - e }
    val absErrors = errors.map { abs(it) }.sorted()
    val n = errors.size
    val medianError = if (n % 2 == 1) absErrors[n / 2] else (absErrors[n / 2 - 1] + absErrors[n / 2]) / 2

    val meanActual = actual.average()
    val meanExpected = expected.average()
    val covariance = actual.zip(expected) { a, e -> (a - meanActual) * (e - meanExpected) }.sum()
    val spreadActual = sqrt(actual.sumOf { (it - meanActual) * (it - meanActual) })
    val spreadExpected = sqrt(expected.sumOf { (it - meanExpected) * (it - meanExpected) })

    return EvalMetrics(
        medianError = medianError,
        mae = absErrors.average(),
        rmse = sqrt(errors.sumOf { it * it } / n),
        signAccuracy = 100.0 * actual.zip(expected).count { (a, e) -> a.sign == e.sign } / n,
        correlation = covariance / (spreadActual * spreadExpected)
    )
}
