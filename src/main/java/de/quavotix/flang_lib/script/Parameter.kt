/*
 * Models a tunable numeric value kept in a source file. The only variant, DefineParameter, reads
 * and writes a named #define through the shared file helpers.
 */
package de.quavotix.flang_lib.script

import java.io.File

sealed class Parameter {
    abstract val name: String
    abstract val filePath: String
    abstract val currentValue: Double
    abstract fun setValue(newValue: Double)

    data class DefineParameter(
        override val name: String,
        override val filePath: String,
        val defineName: String
    ) : Parameter() {
        // Re-reads the file on every access, so a missing define throws here too.
        override val currentValue: Double
            get() = readDefineValue(File(filePath), defineName)

        override fun setValue(newValue: Double) {
            writeDefineValue(File(filePath), defineName, newValue)
        }
    }
}
