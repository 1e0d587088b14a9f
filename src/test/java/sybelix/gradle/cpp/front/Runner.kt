package sybelix.gradle.cpp.front

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/*
 * Stand-in for Gradle's launcher, which no registry here serves: builds the project in a folder
 * in-process, applies its build.gradle, ends configuration and runs the named tasks' actions in
 * the order given. Gradle's own C++ compile is not run.
 */

fun gradleUserHome(): File =
    System.getenv("GRADLE_USER_HOME")?.let(::File) ?: File(System.getProperty("user.home"), ".gradle")

fun buildProject(projectDir: File, userHome: File = gradleUserHome()): Project =
    ProjectBuilder.builder().withProjectDir(projectDir).withGradleUserHomeDir(userHome).build()

fun runProject(projectDir: File, tasks: List<String>, userHome: File = gradleUserHome()): Project {
    val project = buildProject(projectDir, userHome)
    project.apply(mapOf("from" to File(projectDir, "build.gradle")))
    (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    for (name in tasks) {
        val task = project.tasks.getByName(name)
        task.actions.forEach { it.execute(task) }
    }
    return project
}

// Gradle leaves worker threads behind, so the process ends here, failing when the run did.
fun main(args: Array<String>) {
    val exitCode = try {
        runProject(File(args[0]).absoluteFile, args.drop(1))
        0
    } catch (e: Exception) {
        e.printStackTrace()
        1
    }
    exitProcess(exitCode)
}
