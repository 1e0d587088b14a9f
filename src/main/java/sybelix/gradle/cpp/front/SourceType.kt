/*
 * Selects whether sources come from the main or test directory.
 */
package sybelix.gradle.cpp.front

enum class SourceType {
    Main,
    Test
}
