package sybelix.gradle.cpp.front

import java.io.File
import java.nio.file.Path
import org.gradle.api.Project
import org.gradle.language.cpp.tasks.CppCompile
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ApplyTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `applying the plug-in wires cpp2 compiles into every C++ compile`() {
        val projectDir = dir.resolve("project").toFile()
        val stubs = File("stubs/cppfront").absoluteFile
        File(projectDir, "src/main/cpp2").mkdirs()
        File(projectDir, "src/test/cpp2").mkdirs()
        File(projectDir, "src/main/cpp2/app.cpp2").writeText("int main() { return 0; }\n")
        File(projectDir, "src/test/cpp2/app_test.cpp2").writeText("int main() { return 0; }\n")
        File(projectDir, "build.gradle").writeText("""
            apply plugin: 'sybelix.cpp-front'
            apply plugin: 'cpp-application'
            apply plugin: 'cpp-unit-test'
            cppFront { compilerHint = '${stubs.invariantSeparatorsPath}' }
        """.trimIndent())

        val project = runProject(projectDir, listOf("cpp2Compile", "cpp2CompileTest"), dir.resolve("gradle-home").toFile())

        assertNotNull(project.tasks.findByName("cppFrontVersion"))
        assertWired(project, "compileDebugCpp", "cpp2Compile", "build/generated/main/cpp2/app.cpp2.cpp", stubs)
        assertWired(project, "compileTestCpp", "cpp2CompileTest", "build/generated/test/cpp2/app_test.cpp2.cpp", stubs)
    }

    private fun assertWired(project: Project, compileName: String, cpp2Name: String, generated: String, stubs: File) {
        val compile = project.tasks.getByName(compileName) as CppCompile
        val cpp2Compile = project.tasks.getByName(cpp2Name)
        assertTrue(compile.taskDependencies.getDependencies(compile).contains(cpp2Compile), "$compileName depends on $cpp2Name")
        assertTrue(compile.source.files.contains(project.file(generated)), "$compileName compiles $generated")
        assertTrue(compile.includes.files.contains(File(stubs, "include")), "$compileName includes the toolchain's headers")
    }
}
