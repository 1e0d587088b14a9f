/*
 * Checks how detectToolChain turns a hint into a compiler, a home and an include directory. A hint
 * may name a toolchain folder or a compiler file, and one that finds nothing gives null. With no
 * hint, the plug-in either extracts an embedded compiler under the Gradle user home or fails on an
 * unsupported host.
 */
package sybelix.gradle.cpp.front

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ToolChainTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lazy, so the project is built after JUnit has injected dir, on the first test that uses it.
     */
    private val project by lazy { buildProject(File(dir, "project"), File(dir, "gradle-home")) }

    @Test
    fun `a toolchain folder hint gives its compiler, home and include directory`() {
        // The hint is padded with spaces, so a match shows it is trimmed before use.
        val toolChain = detectToolChain(project, " $stubToolChain ")!!

        assertEquals(File(stubToolChain, "bin/cppfront"), toolChain.compiler)
        assertEquals(stubToolChain, toolChain.home)
        assertEquals(File(stubToolChain, "include"), toolChain.includeDir)
    }

    @Test
    fun `a compiler file hint has a home only inside a bin folder`() {
        val inBin = detectToolChain(project, "$stubToolChain/bin/cppfront")!!
        assertEquals(stubToolChain, inBin.home)
        assertEquals(File(stubToolChain, "include"), inBin.includeDir)

        // A copy outside any bin folder is still found as the compiler, but it yields no home and
        // so no include directory.
        val elsewhere = File(stubToolChain, "bin/cppfront").copyTo(File(dir, "tools/cppfront"))
        val loose = detectToolChain(project, elsewhere.path)!!
        assertEquals(elsewhere, loose.compiler)
        assertNull(loose.home)
        assertNull(loose.includeDir)
    }

    @Test
    fun `a hint that finds nothing fails the build`() {
        // Both a missing path and an existing folder without bin/cppfront give null rather than
        // throwing.
        assertNull(detectToolChain(project, File(dir, "missing").path))
        assertNull(detectToolChain(project, dir.path))

        // During a build the same null becomes a failure naming the detection.
        val failed = assertThrows(Exception::class.java) {
            runProject(writeProject(File(dir, "build"), hint(File(dir, "missing")), emptyMap()), emptyList(), File(dir, "gradle-home"))
        }
        assertTrue(messages(failed).contains("Failed to detect cpp-front toolchain in system"), messages(failed))
    }

    @Test
    fun `with no hint the embedded compiler is extracted once and reused`() {
        // Building the project first starts Gradle's native services, which the host checks need.
        val userHome = project.gradle.gradleUserHomeDir
        // Skips the test when a cppfront on PATH would be found ahead of the embedded one.
        assumeTrue(findBinary("cppfront") == null, "a cppfront on PATH is found before the embedded one")
        val projectDir = writeProject(File(dir, "build"), "", emptyMap())
        // When hostPlatform gives null for this host, the embedded compiler is refused and the
        // build fails with this message.
        if (hostPlatform(ARCH_PATTERN) == null) {
            val failed = assertThrows(Exception::class.java) { runProject(projectDir, emptyList(), userHome) }
            assertTrue(messages(failed).contains("Embedded compiler is not for current platform"), messages(failed))
            return
        }

        val home = File(userHome, "plugins/cpp-front")
        runProject(projectDir, emptyList(), userHome)

        val compiler = File(home, "bin/cppfront")
        assertTrue(compiler.canExecute())
        assertTrue(File(home, "include/cpp2util.h").isFile)
        assertTrue(File(home, "include/cpp2regex.h").isFile)

        // A marker is appended before detecting again; it survives only if the existing extraction
        // is reused rather than rewritten.
        compiler.appendText("# kept\n")
        // The call passes no hint, so it takes the same no-hint path as the build above.
        val again = detectToolChain(project)!!
        assertEquals(compiler, again.compiler)
        assertEquals(File(home, "include"), again.includeDir)
        assertTrue(compiler.readText().endsWith("# kept\n"))
    }
}
