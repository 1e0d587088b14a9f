/*
 * Builds a command line for the toolchain's compiler from a Spec's flags and raw arguments,
 * appends the output and input files, and hands it to processStart. The default spec's arguments
 * are computed once at construction, so later changes to that spec's fields do not reach this
 * compiler.
 */
package sybelix.gradle.cpp.front

import java.io.File

class Compiler(val toolChain: ToolChain, val defaultSpec: Spec? = null) {
    private val defaultSpecArgs = if (defaultSpec != null) processSpec(defaultSpec) else emptyList()

    fun compile(input: File, output: File, spec: Spec? = null): Process {
        val cmd = toolChain.compiler.toString()
        val args = mutableListOf<String>()
        // A per-call spec replaces the defaults entirely rather than adding to them.
        args.addAll(if (spec != null) processSpec(spec) else defaultSpecArgs)
        args.add("-o")
        args.add(output.toString())
        args.add(input.toString())
        return processStart(cmd, args)
    }

    private fun processSpec(spec: Spec): List<String> {
        val args = mutableListOf<String>()
        if (spec.pureCpp2) args.add("-p")
        if (spec.importStd) args.add("-im")
        if (spec.includeStd) args.add("-in")
        if (spec.emitCleanCpp1) args.add("-cl")
        if (spec.noExceptions) args.add("-fno-e")
        if (spec.noRtti) args.add("-fno-r")
        if (spec.noComparisonChecks) args.add("-no-c")
        if (spec.noDivZeroChecks) args.add("-no-d")
        if (spec.noNullChecks) args.add("-no-n")
        if (spec.noSubscriptChecks) args.add("-no-s")
        spec.rawArgs
                .map { it.trim() }
                .filter { it.isNotEmpty()}
                .forEach {
                    // Entries that are blank after trimming are dropped; any other entry not
                    // starting with '-' throws IllegalStateException, e.g. " -O2 " is passed as
                    // "-O2" but "O2" fails.
                    if (!it.startsWith("-")) error("Raw argument should starts with '-'")
                    args.add(it)
                }
        return args
    }

    interface Spec {
        val pureCpp2: Boolean
        val importStd: Boolean
        val includeStd: Boolean
        val emitCleanCpp1: Boolean
        val noExceptions: Boolean
        val noRtti: Boolean
        val noComparisonChecks: Boolean
        val noDivZeroChecks: Boolean
        val noNullChecks: Boolean
        val noSubscriptChecks: Boolean
        val rawArgs: List<String>
    }
}
