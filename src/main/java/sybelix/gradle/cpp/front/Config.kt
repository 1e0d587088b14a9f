/*
 * Gradle extension holding the cpp-front options, exposed as a Compiler.Spec, plus the main and
 * test cpp2 source collections. The toolchain and compiler are created lazily on first use, so
 * compilerHint must be set before either is read; revision folds the options and the detected
 * compiler into one hash.
 */
package sybelix.gradle.cpp.front

import java.util.Objects
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection

open class Config(
        val project: Project
) : Compiler.Spec {
    val source: ConfigurableFileCollection = project.files()
    val testSource: ConfigurableFileCollection = project.files()
    var compilerHint: String = ""
    override var pureCpp2: Boolean = false
    override var importStd: Boolean = false
    override var includeStd: Boolean = false
    override var emitCleanCpp1: Boolean = false
    override var noExceptions: Boolean = false
    override var noRtti: Boolean = false
    override var noComparisonChecks: Boolean = false
    override var noDivZeroChecks: Boolean = false
    override var noNullChecks: Boolean = false
    override var noSubscriptChecks: Boolean = false
    override var rawArgs: List<String> = emptyList()

    internal val toolChain: ToolChain by lazy {
        // A failed detection throws here instead of leaving toolChain null.
        detectToolChain(project, compilerHint) ?: error("Failed to detect cpp-front toolchain in system")
    }

    internal val compiler: Compiler by lazy {
        // Passes itself as the default spec, so flag values are captured when this is first read.
        Compiler(toolChain, this)
    }

    internal fun processSources(isTest: Boolean) {
        if (isTest) {
            // Adds the src/test/cpp2 tree filtered to *.cpp2; entries added by the user stay in
            // the collection.
            testSource.from(project.sources(SourceType.Test, SOURCES_CPP2, CPP2_MASK))
        } else {
            source.from(project.sources(SourceType.Main, SOURCES_CPP2, CPP2_MASK))
        }
    }

    /**
     * Changes when any option or the toolchain's compiler changes; reading it triggers toolchain
     * detection.
     */
    internal val revision: Int
        get() {
            return Objects.hash(
                    pureCpp2,
                    importStd,
                    includeStd,
                    emitCleanCpp1,
                    noExceptions,
                    noRtti,
                    noComparisonChecks,
                    noDivZeroChecks,
                    noNullChecks,
                    noSubscriptChecks,
                    rawArgs,
                    toolChain.compiler
            )
        }

    companion object {
        const val NAME = "cppFront"
    }
}
