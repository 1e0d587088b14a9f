/*
 * Captures a finished process's exit code and output; zero means success.
 */
package sybelix.gradle.cpp.front

class ProcessResult(
        val exitCode: Int,
        val stdout: Collection<String>,
        val stderr: Collection<String>
) {
    val isSuccess = exitCode == 0
}
