/*
 * Reads and rewrites numeric #define values in text files line by line, and makes and restores
 * .bak copies. readDefineValue returns the first match it finds. writeDefineValue replaces the
 * value on every matching line, writes a sibling .tmp file and moves it over the original.
 * backupFile must run before restoreFromBackup, which copies the backup back and then deletes it.
 */
package de.quavotix.flang_lib.script

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

fun readDefineValue(file: File, defineName: String): Double {
    // The capture takes only digits, dots, e, E, plus and minus, so '#define X 1.5f' yields 1.5.
    val regex = Regex("""^\s*#define\s+$defineName\s+([\d.eE+-]+)""")
    for (line in file.readLines()) {
        val match = regex.find(line)
        if (match != null) {
            return match.groupValues[1].toDouble()
        }
    }
    error("Could not find #define $defineName in ${file.path}")
}

fun writeDefineValue(file: File, defineName: String, newValue: Double) {
    check(file.exists()) { "File does not exist: ${file.path}" }
    val regex = Regex("""^(\s*#define\s+$defineName\s+)(.*)$""")
    var found = false
    val lines = file.readLines()
    val newLines = lines.map { line ->
        val match = regex.find(line)
        if (match != null) {
            found = true
            val prefix = match.groupValues[1]
            // Whole values are written through toInt, so 1.0E7 becomes '10000000.0' rather than
            // toString's exponent form.
            val formatted = if (newValue == newValue.toInt().toDouble()) {
                "${newValue.toInt()}.0"
            } else {
                newValue.toString()
            }
            prefix + formatted
        } else {
            line
        }
    }
    if (!found) {
        // Lines that merely contain the name are listed to show why the exact pattern failed.
        val definesFound = lines.filter { it.contains(defineName) }
        val details = if (definesFound.isEmpty()) {
            "No lines found containing '$defineName'"
        } else {
            "Found ${definesFound.size} line(s) containing '$defineName':\n" +
                definesFound.joinToString("\n") { "  > $it" }
        }
        error("Could not find #define $defineName in ${file.path}\n$details")
    }
    val tempFile = File(file.parentFile, "${file.name}.tmp")
    // Lines are rejoined with a newline after the last one.
    tempFile.writeText(newLines.joinToString("\n") + "\n")
    Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
}

fun backupFile(filePath: String): File {
    val file = File(filePath)
    val backupFile = File("$filePath.bak")
    file.copyTo(backupFile, overwrite = true)
    return backupFile
}

fun restoreFromBackup(filePath: String, backupFile: File) {
    backupFile.copyTo(File(filePath), overwrite = true)
    backupFile.delete()
}
