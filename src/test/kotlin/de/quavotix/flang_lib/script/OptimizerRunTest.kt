/*
 * Runs the optimizer's main and the metrics calculation end to end against a copy of the stubs/
 * tree whose cflang engine is first compiled with make. Each test builds its own checkout in a
 * fresh temporary directory, so one test's header edits never reach another.
 */
package de.quavotix.flang_lib.script

import java.io.File
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OptimizerRunTest {
    private val header = "app/src/main/cpp/include/fast_evaluation.h"

    @TempDir
    lateinit var dir: File

    /** A scratch copy of the stand-in checkout in stubs/, with its engine built. */
    private fun buildEngineCheckout() {
        File("stubs").copyRecursively(dir)
        val make = ProcessBuilder("make", "-C", "cflang").directory(dir).redirectErrorStream(true).start()
        val output = make.inputStream.bufferedReader().readText()
        assertEquals(0, make.waitFor(), output)
    }

    @Test
    fun `main tunes the header and skips a missing define`() {
        buildEngineCheckout()
        val headerFile = File(dir, header)
        // Removing every line naming PIECE_VALUE_KING leaves that parameter unreadable, so the run
        // must report it and still tune the others.
        headerFile.writeText(headerFile.readLines().filterNot { "PIECE_VALUE_KING" in it }.joinToString("\n"))

        val java = File(System.getProperty("java.home"), "bin/java").path
        // A separate JVM whose working directory is dir makes the optimizer's relative paths
        // resolve inside the scratch copy.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            "de.quavotix.flang_lib.script.HyperparameterOptimizerKt")
            .directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), output)

        assertTrue("Baseline metric (median error):" in output, output)
        assertTrue("Final Metrics:" in output, output)
        assertTrue("PIECE_VALUE_KING: Failed to read value" in output, output)
        // The 11 matches the parameter names required in the results file below.
        val changed = Regex("""Parameters changed: (\d+)/11""").find(output)!!.groupValues[1].toInt()
        assertTrue(changed >= 1, output)

        val results = File(dir, "doc/optimization_results.txt").readText()
        listOf("EVAL_WEIGHT_MATRIX", "EVAL_WEIGHT_MOVEMENT", "EVAL_WEIGHT_PIECE_VALUE", "EVAL_WEIGHT_KINGS_EVAL",
            "EVAL_KINGS_WEIGHT_MULTIPLIER", "PIECE_VALUE_PAWN", "PIECE_VALUE_HORSE", "PIECE_VALUE_ROOK",
            "PIECE_VALUE_FLANGER", "PIECE_VALUE_UNI", "PIECE_VALUE_KING").forEach {
            assertTrue("$it:" in results, it)
        }

        // Takes the first parameter block printed and requires the header to hold its optimized
        // value afterwards.
        val kept = Regex("""\n(\w+):\n  Original: +[\d.]+\n  Optimized: ([\d.]+)""").find(output)!!
        assertEquals(kept.groupValues[2].toDouble(), readDefineValue(headerFile, kept.groupValues[1]), 0.001)
        assertFalse(dir.walk().any { it.name.endsWith(".bak") })
    }

    @Test
    fun `metrics compare the engine's evaluations with the dataset's`() {
        buildEngineCheckout()
        val engine = File(dir, "cflang/cflang").path
        // With the stand-in header these evaluate to 125, -110, 180 and -110.
        val dataset = File(dir, "doc/small.txt")
        // Errors are 25, -10, -20 and -110, so the sorted absolute errors 10, 20, 25, 110 give
        // median 22.5, MAE 41.25 and RMSE sqrt(13225/4) = 57.5. The blank line is skipped, and
        // -110 against 0 is the only sign mismatch, giving 75.
        dataset.writeText("8/8/8/8/8/8/7P/8;100\np7/8/8/8/8/8/8/8;-100\n\n7P/8/8/8/8/8/8/8;200\np7/8/8/8/8/8/8/8;0\n")

        val metrics = assertNotNull(calculateMetrics(dataset.path, engine))
        assertEquals(22.5, metrics.medianError, 1e-9)
        assertEquals(41.25, metrics.mae, 1e-9)
        assertEquals(57.5, metrics.rmse, 1e-9)
        assertEquals(75.0, metrics.signAccuracy, 1e-9)
        assertEquals(0.93111, metrics.correlation, 1e-5)

        // false exits non-zero; true exits 0 but prints nothing, so the count mismatch gives null.
        assertNull(calculateMetrics(dataset.path, "false"))
        assertNull(calculateMetrics(dataset.path, "true"))
    }
}
