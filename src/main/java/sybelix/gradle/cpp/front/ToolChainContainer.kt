/*
 * A ToolChain implementation that keeps the given paths and finds the version by running the
 * compiler with the version flag.
 */
package sybelix.gradle.cpp.front

import java.io.File

internal class ToolChainContainer(
    override val compiler: File,
    override val home: File? = null,
    override val includeDir: File? = null
) : ToolChain {

    /**
     * lazy starts the process only once, on first access. The version is the trimmed text after
     * the prefix on the first matching stdout line.
     */
    override val version by lazy {
        var result = ""
        processStart(compiler.toString(), listOf(ARG_VERSION)).processStdout { isError: Boolean, line: String ->
            if (!isError && result.isEmpty()) {
                val index = line.indexOf(VERSION_PREFIX)
                if (index >= 0)
                    result = line.substring(index + VERSION_PREFIX.length).trim()
            }
            false
        }

        result
    }
}
