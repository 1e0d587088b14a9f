/*
 * Finds host executables and runs external processes. The host's OS and CPU architecture are read
 * once from Gradle's native platform into fixed names, which hostPlatform substitutes into
 * placeholder strings; on any other host it returns null. binaryName adds the Windows executable
 * suffix, and findBinary uses it while scanning PATH. processStart launches a process with piped
 * output, and processStdout or processBuffer then reads both streams on separate threads, waits
 * for exit and returns the exit code.
 */
package sybelix.gradle.cpp.front

import org.gradle.nativeplatform.platform.internal.DefaultNativePlatform
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread

//=====================================================================================================================

const val PLATFORM_PATTERN = "%%HOST_PLATFORM%%"
const val ARCH_PATTERN = "%%HOST_ARCH%%"

private const val EXE_SUFFIX = ".exe"
private const val ENV_PATH = "PATH"
private const val PLATFORM_NAME_WINDOWS = "windows"
private const val PLATFORM_NAME_LINUX = "linux"
private const val ARCH_X86_64 = "x86_64"

//=====================================================================================================================

fun binaryName(baseName: String): String {

    var result = baseName.trim()

    // The suffix check ignores case, so "CLANG.EXE" is kept while "clang" becomes "clang.exe"; on
    // other hosts only the trimmed name is returned.
    if (host.operatingSystem.isWindows) {
        if (!result.lowercase(Locale.ROOT).endsWith(EXE_SUFFIX))
            result += EXE_SUFFIX
    }

    return result
}

fun findBinary(binary: String): File? {

    // An unset PATH gives null rather than an empty search.
    val path = System.getenv(ENV_PATH) ?: return null
    val correctBinary = binaryName(binary)

    // Entries are tried in PATH order with blank ones skipped, so the first existing file wins;
    // exists() says nothing about whether it can run.
    return path.split(File.pathSeparatorChar)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { File(it, correctBinary) }
        .firstOrNull { it.exists() }
}

fun hostPlatform(input: String): String? {
    // For example, on Windows amd64 "%%HOST_PLATFORM%%-%%HOST_ARCH%%" becomes "windows-x86_64".
    return if (hostPlatform != null && hostArch != null) {
        input.replace(PLATFORM_PATTERN, hostPlatform).replace(ARCH_PATTERN, hostArch)
    } else
        null
}

fun processStart(name: String, args: Collection<String>, directory: File? = null, env: Map<String, String>? = null): Process {

    val builder = ProcessBuilder((sequenceOf(name) + args).toList())

    if (directory != null) {
        builder.directory(directory)
    }

    if (env != null) {
        // These entries are merged over the inherited environment, replacing any keys that clash.
        builder.environment().putAll(env)
    }

    return builder
        .redirectOutput(ProcessBuilder.Redirect.PIPE)
        .redirectError(ProcessBuilder.Redirect.PIPE)
        .start()
}

/**
 * The listener gets (isStderr, line) and returns whether to still echo that line; with no listener
 * every line is echoed.
 */
fun Process.processStdout(listener: ((Boolean, String) -> Boolean)? = null): Int {

    //stdout
    val stdListener = thread {
        inputStream.bufferedReader().forEachLine {
            if (listener == null || listener(false, it))
                println(it)
        }
    }

    //stderr
    val errListener = thread {
        errorStream.bufferedReader().forEachLine {
            if (listener == null || listener(true, it))
                System.err.println(it)
        }
    }

    //wait
    val result = waitFor()
    // The joins after waitFor let the reader threads finish the remaining buffered output before
    // returning.
    stdListener.join()
    errListener.join()

    return result
}

fun processBuffer(process: Process): ProcessResult {

    val stdout = mutableListOf<String>()
    val stderr = mutableListOf<String>()

    //stdout
    val stdListener = thread {
        process.inputStream.bufferedReader().forEachLine { stdout.add(it) }
    }

    //stderr
    val errListener = thread {
        process.errorStream.bufferedReader().forEachLine { stderr.add(it) }
    }

    //wait
    val result = process.waitFor()
    stdListener.join()
    errListener.join()

    // Each list is filled only by its own thread, and the joins finish before the lists are handed
    // over.
    return ProcessResult(result, stdout, stderr)
}

//=====================================================================================================================

private val host = DefaultNativePlatform.host()

private val hostPlatform = when {
    host.operatingSystem.isWindows -> PLATFORM_NAME_WINDOWS
    host.operatingSystem.isLinux -> PLATFORM_NAME_LINUX
    else -> null
}

/**
 * Only amd64 is mapped, so any other architecture makes hostPlatform(input) return null.
 */
private val hostArch = if (host.architecture.isAmd64) ARCH_X86_64 else null

//=====================================================================================================================
