/*
 * A Gradle task that translates the cpp2 sources of a C++ component into .cpp files under the
 * build's generated directory. It uses the test sources for a CppTestSuite and the main sources
 * otherwise. Gradle compares the config revision and the source files, as inputs, with the derived
 * .cpp paths, as outputs, to decide whether the task is up to date. process compiles each source
 * as a separate job in a thread pool and fails the task when any compile fails.
 */
package sybelix.gradle.cpp.front

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.file.FileCollection
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFiles
import org.gradle.api.tasks.TaskAction
import org.gradle.language.cpp.CppComponent
import org.gradle.nativeplatform.test.cpp.CppTestSuite
import org.gradle.workers.WorkerExecutor

open class TaskCompile @Inject constructor(
    project: Project,
    private val config: Config,
    private val component: CppComponent,
    private val workerExecutor: WorkerExecutor) : DefaultTask() {

    companion object {
        const val NAME = "cpp2Compile"
        private const val GENERATED_DIR = "generated"
    }

    private val isTest = component is CppTestSuite

    /**
     * The path is fixed when the task is constructed, so it uses the build directory as it is at
     * that point.
     */
    private val outputDir =
        project.layout.buildDirectory.get()
            .asFile.resolve("$GENERATED_DIR${File.separator}${sourcesPath(if (isTest) SourceType.Test else SourceType.Main, SOURCES_CPP2)}")

    @Suppress("unused")
    @Input
    fun getRevision() = config.revision

    @Suppress("unused")
    @InputFiles
    fun getInput(): FileCollection = if (isTest) config.testSource else config.source

    @Suppress("unused")
    @OutputFiles
    fun getOutput(): Collection<File> = getInput().map(this::outputName)

    @TaskAction
    fun process() {
        val compiler = config.compiler
        outputDir.mkdirs()

        Executors.newWorkStealingPool().use { executor ->
            val tasks = mutableListOf<Future<*>>()
            for (file in getInput()) {
                tasks.add(executor.submit {
                    val output = outputName(file)

                    // Any output from an earlier run is removed before compiling.
                    output.delete()

                    // A nonzero exit status fails the job with a message that names the source
                    // file.
                    require(compiler.compile(file, output).processStdout() == 0) {
                        "Error: Failed to compile '$file'"
                    }
                })
            }
            // get() rethrows a job's failure, so the task fails instead of finishing silently.
            tasks.forEach { it.get() }
        }

    }

    /**
     * For example, main.cpp2 becomes main.cpp2.cpp; files with the same name in different source
     * directories map to the same output.
     */
    private fun outputName(input: File): File = outputDir.resolve("${input.name}.cpp")
}
