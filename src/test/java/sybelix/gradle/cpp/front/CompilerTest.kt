/*
 * Checks the exact argument list Compiler builds by pointing detectToolChain at a shell script
 * that prints each argument on its own line. The stdout lines from processBuffer are then the
 * arguments in order.
 */
package sybelix.gradle.cpp.front

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CompilerTest {
    @TempDir
    lateinit var dir: File

    /**
     * Every flag takes the same value, so one instance turns all ten on or all off.
     */
    private class Spec(flag: Boolean, override val rawArgs: List<String>) : Compiler.Spec {
        override val pureCpp2 = flag
        override val importStd = flag
        override val includeStd = flag
        override val emitCleanCpp1 = flag
        override val noExceptions = flag
        override val noRtti = flag
        override val noComparisonChecks = flag
        override val noDivZeroChecks = flag
        override val noNullChecks = flag
        override val noSubscriptChecks = flag
    }

    @Test
    fun `compile passes the spec's flags, trimmed raw arguments, output and input`() {
        val echo = File(dir, "echo-args").apply { writeText("#!/bin/sh\nfor arg in \"$@\"; do echo \"\$arg\"; done\n"); setExecutable(true) }
        val project = buildProject(File(dir, "project"), File(dir, "gradle-home"))
        // The raw arguments mix padded, empty and blank strings; the expected output keeps only
        // "-x" and "-y", so blanks are dropped and the rest are trimmed.
        val compiler = Compiler(detectToolChain(project, echo.path)!!, Spec(true, listOf(" -x ", "", "  ", "-y")))
        val input = File("in.cpp2")
        val output = File("out.cpp")

        // Order: spec flags, then raw arguments, then "-o" with the output, then the input last.
        assertEquals(listOf("-p", "-im", "-in", "-cl", "-fno-e", "-fno-r", "-no-c", "-no-d", "-no-n", "-no-s", "-x", "-y", "-o", "out.cpp", "in.cpp2"),
            processBuffer(compiler.compile(input, output)).stdout)
        // A spec passed to compile replaces the constructor's, so with all flags false only its
        // raw argument, output and input remain.
        assertEquals(listOf("-z", "-o", "out.cpp", "in.cpp2"),
            processBuffer(compiler.compile(input, output, Spec(false, listOf("-z")))).stdout)
    }
}
