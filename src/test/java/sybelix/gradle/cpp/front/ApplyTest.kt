/*
 * Checks that applying the plug-in registers cppFrontVersion and links each C++ compile to its
 * cpp2 task. It writes a project with one main and one test source, then runs both cpp2 tasks
 * through runProject. For each compile it checks that the compile depends on the cpp2 task,
 * compiles that task's generated file and includes the toolchain's include folder.
 */
package sybelix.gradle.cpp.front

import java.io.File
import org.gradle.api.Project
import org.gradle.language.cpp.tasks.CppCompile
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ApplyTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `applying the plug-in wires cpp2 compiles into every C++ compile`() {
        val projectDir = writeProject(File(dir, "project"), hint(stubToolChain), mapOf(
            "src/main/cpp2/app.cpp2" to "int main() { return 0; }\n",
            "src/test/cpp2/app_test.cpp2" to "int main() { return 0; }\n"))

        // The generated files exist, and so join the compile's sources, once the cpp2 tasks ran.
        val project = runProject(projectDir, listOf("cpp2Compile", "cpp2CompileTest"), File(dir, "gradle-home"))

        assertNotNull(project.tasks.findByName("cppFrontVersion"))
        // Main sources go to the debug compile and test sources to the test compile, each named
        // after its source with ".cpp" appended.
        assertWired(project, "compileDebugCpp", "cpp2Compile", "build/generated/main/cpp2/app.cpp2.cpp")
        assertWired(project, "compileTestCpp", "cpp2CompileTest", "build/generated/test/cpp2/app_test.cpp2.cpp")
    }

    private fun assertWired(project: Project, compileName: String, cpp2Name: String, generated: String) {
        val compile = project.tasks.getByName(compileName) as CppCompile
        val cpp2Compile = project.tasks.getByName(cpp2Name)
        // getDependencies resolves the compile's actual dependency set, so this checks a real edge
        // between the tasks.
        assertTrue(compile.taskDependencies.getDependencies(compile).contains(cpp2Compile), "$compileName depends on $cpp2Name")
        assertTrue(compile.source.files.contains(project.file(generated)), "$compileName compiles $generated")
        assertTrue(compile.includes.files.contains(File(stubToolChain, "include")), "$compileName includes the toolchain's headers")
    }
}
