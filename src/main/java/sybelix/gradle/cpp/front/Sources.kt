/*
 * Maps a source type and language name to the conventional src/<main|test>/<lang> directory and
 * builds a file collection of the matching files there.
 */
package sybelix.gradle.cpp.front

import java.io.File
import org.gradle.api.Project
import org.gradle.api.file.FileCollection

const val SOURCES_CPP = "cpp"
const val CPP_MASK = "*.cpp"
const val SOURCES_CPP2 = "cpp2"
const val CPP2_MASK = "*.cpp2"

private const val SRC_BASE_DIR = "src"
private const val SRC_MAIN_DIR = "main"
private const val SRC_TEST_DIR = "test"

private const val KEY_DIR = "dir"
private const val KEY_INCLUDES = "includes"

fun sourcesPath(type: SourceType, name: String): String {
    // The name is trimmed and lowercased, e.g. (Test, " CPP2 ") gives "test" + separator + "cpp2".
    val langDir = name.trim().lowercase()
    val typeDir = if (type == SourceType.Main) SRC_MAIN_DIR else SRC_TEST_DIR
    return typeDir + File.separator + langDir
}

fun Project.sources(type: SourceType, name: String, mask: String): FileCollection = files(fileTree(mapOf(
        KEY_DIR to SRC_BASE_DIR + File.separator + sourcesPath(type, name),
        KEY_INCLUDES to listOf(mask)
)))
