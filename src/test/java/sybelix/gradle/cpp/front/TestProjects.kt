/*
 * Helpers that write a C++ application with the plug-in applied and that gather failure messages.
 */
package sybelix.gradle.cpp.front

import java.io.File

val stubToolChain: File = File("stubs/cppfront").absoluteFile

/**
 * The path uses '/' separators because it is pasted into a single-quoted Groovy string, where
 * backslashes would act as escapes.
 */
fun hint(file: File) = "compilerHint = '${file.invariantSeparatorsPath}'"

/** A C++ application with a unit-test suite, the plug-in applied first, and the given files. */
fun writeProject(dir: File, cppFront: String, files: Map<String, String>): File {
    files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs() }.writeText(text) }
    File(dir, "build.gradle").apply { parentFile.mkdirs() }.writeText("""
        apply plugin: 'sybelix.cpp-front'
        apply plugin: 'cpp-application'
        apply plugin: 'cpp-unit-test'
        cppFront { $cppFront }
    """.trimIndent())
    return dir
}

/**
 * Walks the cause chain from the outermost exception and skips causes without a message.
 */
fun messages(e: Throwable): String = generateSequence(e) { it.cause }.mapNotNull { it.message }.joinToString("\n")
