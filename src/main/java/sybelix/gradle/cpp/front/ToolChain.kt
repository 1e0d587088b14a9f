package sybelix.gradle.cpp.front

import java.io.File

/**
 * Toolchain to compile project sources. Create using [detectToolChain].
 * @see detectToolChain
 */
sealed interface ToolChain {
    /**
     * [File] to compiler executable binary.
     */
    val compiler: File

    /**
     * Compiler version as string.
     */
    val version: String

    /**
     * Home directory for toolchain. Can be null if toolchain anonymous (found using PATH).
     */
    val home: File?

    /**
     * Include directory with header files. Can be null if toolchain anonymous or included header search directories are unknown.
     */
    val includeDir: File?
}
