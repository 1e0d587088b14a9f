/*
 * A Gradle task that prints the configured cpp-front toolchain. It always prints the compiler path
 * and adds the version, home and include directory only when they are known.
 */
package sybelix.gradle.cpp.front

import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

open class TaskVersion @Inject constructor(private val config: Config) : DefaultTask() {

    companion object {
        const val NAME = "cppFrontVersion"
    }

    @TaskAction
    fun version() {
        val toolChain = config.toolChain

        println("cpp-front compiler:")
        // The version is blank when no output line of the compiler matched the version prefix.
        if (toolChain.version.isNotBlank()) {
            println("  version: ${toolChain.version}")
        }
        toolChain.home?.let {
            println("  home: $it")
        }
        println("  compiler: ${toolChain.compiler}")
        toolChain.includeDir?.let {
            println("  include directory: $it")
        }
    }
}
