/*
 * Registers an 'angularcomp' configuration extension and an "angular-comp" task of type
 * CompressorTask on the project, and offers a static helper returning the project's angular-comp
 * build subdirectory, created on demand.
 */
package de.ll.angular.comp

import de.ll.angular.comp.config.AngularCompressorConfig
import de.ll.angular.comp.tasks.CompressorTask

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project

class AngularCompressorPlugin implements Plugin<Project> {

    private static final String ANGULAR_BUILD_DIRECTORY = "angular-comp/"

    @Override
    void apply(Project target) {
        //configuration extension
        target.extensions.create('angularcomp', AngularCompressorConfig)
        //global build task
        target.tasks.create("angular-comp", CompressorTask)
    }

    /**
     * Returns <buildDir>/angular-comp, for example build/angular-comp, and creates any missing
     * parent directories; a failed mkdirs aborts the build with a GradleException naming the path.
     */
    static File getBuildDirectory(Project project) {
        File buildDir = project.getBuildDir()
        File compressorBuildPath = new File(buildDir, ANGULAR_BUILD_DIRECTORY)
        if (!compressorBuildPath.exists()) {
            if (!compressorBuildPath.mkdirs()) {
                String ex = String.format("fail to create angular-comp build directory at [ %s ]", compressorBuildPath)
                throw new GradleException(ex)
            }
        }
        return compressorBuildPath
    }

}
