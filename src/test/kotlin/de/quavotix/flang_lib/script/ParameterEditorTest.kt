/*
 * Checks how define values are read from and rewritten in a header inside a temporary directory,
 * how a missing define is reported, and how a backup undoes an edit.
 */
package de.quavotix.flang_lib.script

import java.io.File
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ParameterEditorTest {
    @TempDir
    lateinit var dir: File
    /**
     * Lazy, because dir is injected only after the class is constructed.
     */
    private val file by lazy { File(dir, "fast_evaluation.h") }

    @Test
    fun `reading takes the first match`() {
        file.writeText("#define WEIGHT_X 1.5\n#define WEIGHT_X 2.5\n")
        assertEquals(1.5, readDefineValue(file, "WEIGHT_X"))
    }

    @Test
    fun `writing keeps the prefix and rewrites every match`() {
        file.writeText("  #define   WEIGHT_X   7 // note\n#define WEIGHT_Y 1\n#define WEIGHT_X 8\n")
        writeDefineValue(file, "WEIGHT_X", 3.0)
        // The leading spaces and the spacing before the value survive, the trailing comment is
        // dropped, both WEIGHT_X lines change, and 3.0 is written in Double form.
        assertEquals("  #define   WEIGHT_X   3.0\n#define WEIGHT_Y 1\n#define WEIGHT_X 3.0\n", file.readText())
        writeDefineValue(file, "WEIGHT_Y", 2.5)
        assertEquals(2.5, readDefineValue(file, "WEIGHT_Y"))
    }

    @Test
    fun `writing a missing define fails naming the lines that hold the name`() {
        file.writeText("// WEIGHT_X was dropped\n#define WEIGHT_XY 3\n")
        val error = assertFailsWith<IllegalStateException> { writeDefineValue(file, "WEIGHT_X", 1.0) }
        // WEIGHT_XY is not a define of WEIGHT_X, yet both it and the comment line contain the
        // name, hence 2.
        assertTrue("Found 2 line(s) containing 'WEIGHT_X'" in error.message!!, error.message)
        assertTrue("  > #define WEIGHT_XY 3" in error.message!!, error.message)
    }

    @Test
    fun `a backup restores the content and is deleted`() {
        file.writeText("#define WEIGHT_X 1\n")
        val backup = backupFile(file.path)
        writeDefineValue(file, "WEIGHT_X", 9.0)
        restoreFromBackup(file.path, backup)
        assertEquals("#define WEIGHT_X 1\n", file.readText())
        assertFalse(backup.exists())
    }
}
