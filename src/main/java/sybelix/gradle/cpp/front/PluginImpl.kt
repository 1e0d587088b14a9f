/*
 * Hooks into whichever of the Gradle C++ application, library and unit-test plugins are applied
 * and puts a cpp2 compile step before each binary's C++ compile. The project shares one Config
 * extension and one version task; a TaskCompile per component kind is registered on its first
 * binary, and its output is added to the component's sources. Any toolchain include directory goes
 * on each binary's include path.
 */
package sybelix.gradle.cpp.front

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.language.cpp.CppApplication
import org.gradle.language.cpp.CppComponent
import org.gradle.language.cpp.CppLibrary
import org.gradle.language.cpp.internal.DefaultCppBinary
import org.gradle.nativeplatform.test.cpp.CppTestSuite

class PluginImpl: Plugin<Project> {
    private companion object {
        const val TEST_SUFFIX = "Test"
        val plugins = mapOf<String, Class<out CppComponent>>(
                "cpp-application" to CppApplication::class.java,
                "cpp-library" to CppLibrary::class.java,
                "cpp-unit-test" to CppTestSuite::class.java
        )
    }

    override fun apply(target: Project) {
        for ((name, type) in plugins) {
            // withPlugin runs the action immediately if the plugin is already applied, otherwise
            // once it is.
            target.pluginManager.withPlugin(name, {
                val extension = target.extensions.getByType(type)
                configure(target, extension)
            })
        }
    }

    private fun configure(project: Project, component: CppComponent) {
        val config = project.extensions.findByType(Config::class.java) ?: project.extensions.create(Config.NAME, Config::class.java, project)
        if (project.tasks.findByName(TaskVersion.NAME) == null) {
            project.tasks.register(TaskVersion.NAME, TaskVersion::class.java, config)
        }
        val isTest = component is CppTestSuite
        config.processSources(isTest)
        // Test suites use TaskCompile.NAME plus "Test", so main and test components get separate
        // tasks.
        val cpp2CompileTaskName = TaskCompile.NAME + if (isTest) TEST_SUFFIX else ""
        component.binaries.configureEach {
            val binaryCompileTask = it.compileTask.orNull
            val defaultCppBinary = it as DefaultCppBinary
            if (binaryCompileTask != null) {
                val cpp2CompileTask = project.tasks.findByName(cpp2CompileTaskName)
                        ?: project.tasks.register(cpp2CompileTaskName, TaskCompile::class.java, config, component).get().also { task ->
                            component.source.from(component.cppSource.files, task.getOutput())
                        }
                // Reading toolChain here triggers detection, which fails the build if no toolchain
                // is found.
                config.toolChain.includeDir?.let { includeDir ->
                    project.dependencies.add(defaultCppBinary.includePathConfiguration.name, project.files(includeDir))
                }
                binaryCompileTask.dependsOn(cpp2CompileTask)
            }
        }
    }
}
