/*
 * Runs the plug-in's tasks on small projects written into a temporary folder and checks the
 * results. Each .cpp2 file under src/main or src/test becomes its name plus ".cpp" under
 * build/generated. Failures surface as exceptions whose cause chain names the file or the refused
 * argument. cppFrontVersion prints the toolchain details.
 */
package sybelix.gradle.cpp.front

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TasksTest {
    @TempDir
    lateinit var dir: File

    /**
     * Tasks run in the order given. The Gradle home sits in the temporary folder, and the project
     * folder is returned so tests can read generated files.
     */
    private fun run(cppFront: String, files: Map<String, String>, vararg tasks: String): File {
        val projectDir = writeProject(File(dir, "project"), cppFront, files)
        runProject(projectDir, tasks.toList(), File(dir, "gradle-home"))
        return projectDir
    }

    @Test
    fun `cpp2Compile compiles each main source into build generated main cpp2`() {
        val projectDir = run(hint(stubToolChain), mapOf(
            "src/main/cpp2/main.cpp2" to "int main() { return answer(); }\n",
            "src/main/cpp2/answer.cpp2" to "int answer() { return 42; }\n"), "cpp2Compile")

        // Only the presence of each source's body line is asserted, not the rest of the generated
        // text.
        assertTrue(File(projectDir, "build/generated/main/cpp2/main.cpp2.cpp").readText().contains("return answer();"))
        assertTrue(File(projectDir, "build/generated/main/cpp2/answer.cpp2.cpp").readText().contains("return 42;"))
    }

    @Test
    fun `cpp2CompileTest compiles test sources into build generated test cpp2`() {
        val projectDir = run(hint(stubToolChain), mapOf("src/test/cpp2/check.cpp2" to "int main() { return 0; }\n"), "cpp2CompileTest")

        assertTrue(File(projectDir, "build/generated/test/cpp2/check.cpp2.cpp").readText().contains("int main()"))
    }

    @Test
    fun `a compiler failure or a raw argument without a dash fails cpp2Compile`() {
        val source = mapOf("src/main/cpp2/broken.cpp2" to "int main() { return 0; }\n")

        // "-unknown" starts with a dash, so it is accepted and the failure is reported against the
        // source file.
        val failed = assertThrows(Exception::class.java) { run("${hint(stubToolChain)}; rawArgs = ['-unknown']", source, "cpp2Compile") }
        // messages joins the whole cause chain because the message may sit on a wrapped cause.
        assertTrue(messages(failed).contains(Regex("Failed to compile '.*broken\\.cpp2'")), messages(failed))

        // Without a leading dash the argument is rejected with its own message, distinct from a
        // compile failure.
        val refused = assertThrows(Exception::class.java) { run("${hint(stubToolChain)}; rawArgs = ['unknown']", source, "cpp2Compile") }
        assertTrue(messages(refused).contains("Raw argument should starts with '-'"), messages(refused))
    }

    @Test
    fun `cppFrontVersion prints the toolchain`() {
        val buffer = ByteArrayOutputStream()
        val out = System.out
        // Output is captured by swapping System.out, and finally restores it even if the run
        // throws.
        System.setOut(PrintStream(buffer, true))
        try {
            run(hint(stubToolChain), emptyMap(), "cppFrontVersion")
        } finally {
            System.setOut(out)
        }

        // Blank lines are filtered out, so exactly these five lines must appear, in this order.
        assertEquals(listOf(
            "cpp-front compiler:",
            "  version: 0.8.1 (stand-in)",
            "  home: $stubToolChain",
            "  compiler: $stubToolChain/bin/cppfront",
            "  include directory: $stubToolChain/include"
        ), buffer.toString().lines().filter { it.isNotEmpty() })
    }
}
