@file:JvmName("ToolChainKt")

package sybelix.gradle.cpp.front

import java.io.File
import java.io.FileOutputStream
import org.gradle.api.Project

private const val COMPILER_BIN = "cppfront"
private const val RESOURCE_COMPILER_ROOT = "/compiler"
private const val BINARY_DIR = "bin"
private const val INCLUDE_DIR = "include"
private const val GRADLE_PLUGINS_DIR = "plugins"
private const val PLUGIN_NAME = "cpp-front"
internal const val ARG_VERSION = "-vers"
internal const val VERSION_PREFIX = "cppfront compiler "
private val INCLUDE_FILES = listOf("cpp2regex.h", "cpp2util.h")

/**
 * Detect toolchain. The optional hint parameter allows to help locate toolchain or control its location.
 * Hint can be empty, path to toolchain directory, or path to compiler binary file. If hint file or directory does not exist,
 * or is a directory without compiler, this function returns null.
 *
 * @param project The Gradle project
 * @param hint Use it to control where to search toolchain. If the hint string is empty, this function tries to find
 * compiler using PATH and falls back to the embedded compiler.
 * @returns Returns detected toolchain, or null.
 * @see ToolChain
 */
fun detectToolChain(project: Project, hint: String = ""): ToolChain? {
    // Trimming makes a hint of only whitespace behave like an empty hint.
    val trimmedHint = hint.trim()
    if (trimmedHint.isEmpty()) {
        // The embedded compiler is used only when findBinary finds nothing.
        val binary = findBinary(COMPILER_BIN) ?: return embeddedToolChain(project)
        return detectToolchainByBinary(binary)
    }
    val hintFile = File(trimmedHint)
    if (!hintFile.exists()) {
        return null
    }
    if (hintFile.isFile) {
        return detectToolchainByBinary(hintFile)
    }
    if (!hintFile.isDirectory) {
        return null
    }
    // A directory hint must contain bin/<binary>. The include directory is optional.
    val toolchainBin = File(hintFile, "$BINARY_DIR${File.separator}${binaryName(COMPILER_BIN)}")
    if (!toolchainBin.exists()) {
        return null
    }
    val includeDir = File(hintFile, INCLUDE_DIR)

    return ToolChainContainer(toolchainBin, hintFile, if (includeDir.exists()) includeDir else null)
}

private fun detectToolchainByBinary(compiler: File): ToolChain {
    // Throws IllegalArgumentException for a directory or a missing file.
    require(compiler.isFile)
    val binDir = compiler.parentFile
    val homeDir = binDir?.parentFile
    // The parent is treated as home only when the binary sits in a folder named "bin", in any
    // case. Otherwise the toolchain has no home or include directory.
    if (binDir != null && homeDir != null && binDir.toPath().last().toString().lowercase() == BINARY_DIR) {
        val includeDir = File(homeDir, INCLUDE_DIR)
        return ToolChainContainer(compiler, homeDir, if (includeDir.isDirectory) includeDir else null)
    }
    return ToolChainContainer(compiler)
}

private fun embeddedToolChain(project: Project): ToolChain {
    val embeddedHome = File(project.gradle.gradleUserHomeDir, "$GRADLE_PLUGINS_DIR${File.separator}$PLUGIN_NAME")
    val binaryDir = File(embeddedHome, BINARY_DIR)
    val includeDir = File(embeddedHome, INCLUDE_DIR)

    val toolChain = ToolChainContainer(File(binaryDir, binaryName(COMPILER_BIN)), embeddedHome, includeDir)

    // Extraction runs only when the binary is missing. An existing binary is reused, and its
    // include files are not checked or rewritten.
    if (!toolChain.compiler.exists()) {
        embeddedHome.mkdirs()
        binaryDir.mkdir()
        extractCompiler(toolChain.compiler)
        includeDir.mkdir()
        extractIncludes(includeDir)
    }
    return toolChain
}

private fun extractCompiler(compiler: File) {
    // A null from hostPlatform stops extraction with an error.
    extractFile(hostPlatform("$RESOURCE_COMPILER_ROOT/$BINARY_DIR/$PLATFORM_PATTERN/$ARCH_PATTERN/${binaryName(COMPILER_BIN)}")
        ?: error("Error: Embedded compiler is not for current platform"),
        compiler
    )
    // The copied file is not executable until this flag is set.
    compiler.setExecutable(true)
}

private fun extractIncludes(includeDir: File) {
    for (file in INCLUDE_FILES) {
        extractFile("$RESOURCE_COMPILER_ROOT/$INCLUDE_DIR/$file", File(includeDir, file))
    }
}

/**
 * Replaces any existing output file.
 */
private fun extractFile(resourceFile: String, output: File) {
    (ToolChainContainer::class.java.getResourceAsStream(resourceFile)
        ?: error("Error: '$resourceFile' not found in JAR resources")).use { `in` ->
        FileOutputStream(output).use { out ->
            `in`.transferTo(out)
        }
    }
}
