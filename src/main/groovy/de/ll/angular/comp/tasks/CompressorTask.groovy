/*
 * Gradle task that reads the configured index HTML and rebuilds its referenced scripts and
 * stylesheets into grouped output files, then writes a new index into the output directory. The
 * run method checks that the index exists and parses it once with HtmlIndexDocument. The
 * document's CSS and JavaScript entries each pass through compressEntities, which minifies each
 * entry and then merges the entries that share a target name. An optional Angular view script is
 * added after the JavaScript files. The output directory is resolved from the "angularcomp"
 * extension each time it is needed and is stored back into that extension when run finishes.
 */
package de.ll.angular.comp.tasks

import com.google.javascript.jscomp.CompilationLevel

import de.ll.angular.comp.AngularCompressorPlugin
import de.ll.angular.comp.angular.AngularViewGenerator
import de.ll.angular.comp.config.AngularCompressorConfig
import de.ll.angular.comp.css.SimpleCSSCompressor
import de.ll.angular.comp.html.HtmlIndexDocument
import de.ll.angular.comp.javascript.JavaScriptCompressor
import de.ll.angular.comp.utils.FileConcator

import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.lang.StringUtils
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

class CompressorTask extends DefaultTask {
    /**
     * Subdirectory of the plugin build directory, used when the extension sets no output.
     */
    private static final String DEFAULT_OUTPUT = "output"

    @Override
    String getDescription() {
        return "Parse the index.html and compress or concat the found " +
                "javascript and css files into the configured files."
    }

    @TaskAction
    def run() {
        AngularCompressorConfig compressorConfig = project.extensions.getByName("angularcomp")
        File index = compressorConfig.index

        if (index == null) {
            throw new GradleException("no index has been defined, please check the configuration")
        }
        if (!index.exists()) {
            String ex = String.format("the given index at [ %s ] don't exists", index)
            throw new GradleException(ex)
        }

        HtmlIndexDocument document = new HtmlIndexDocument(index)
        document.parse()

        def cssFiles = compressCssEntities(document)
        def javaScriptFiles = compressJavaScriptEntities(document)

        def viewFiles = generateJavaScriptViews(index, compressorConfig)
        // generateJavaScriptViews returns either an empty list or a single File, so the view
        // script is appended after the JavaScript files or nothing is added.
        def allJavaScripts = javaScriptFiles + viewFiles

        def outputDir = getOutputDirectory()
        File output = new File(outputDir, index.getName())
        // A stale index is removed first so the write starts from an empty file; if the delete
        // fails, the build stops.
        if (output.exists() && !output.delete()) {
            def ex = String.format("file to remove output file [ %s ]", output)
            throw new GradleException(ex)
        }
        document.write(output, allJavaScripts, cssFiles)

        // Writes the directory actually used back to the extension, including the default when
        // none was configured.
        compressorConfig.output = outputDir
        return outputDir
    }

    def compressJavaScriptEntities(document) {
        def entities = document.getJavaScriptEntities()
        return compressEntities(
                entities,
                { entry -> compressJavaScriptEntry(entry) },
                { name, files -> concatJavaScriptFiles(name, files) }
        )
    }

    def compressJavaScriptEntry(entry) {
        // Entries not flagged for compression keep their source file, but they are still merged
        // with the rest of their group.
        if (!entry.compress) {
            return entry.file
        }

        def inputs = [entry.file]
        // Each compressed entry goes to a new temp file in the build directory, so repeated runs
        // add files rather than overwrite earlier ones.
        def output = randomFile(entry.file, ".js")
        JavaScriptCompressor compressor = new JavaScriptCompressor(
                inputs,
                output,
                CompilationLevel.SIMPLE_OPTIMIZATIONS
        )
        compressor.compress()

        return output
    }

    def concatJavaScriptFiles(name, files) {
        def output = getOutputFileOf(name)

        if (output.exists() && !output.delete()) {
            String ex = String.format("fail to remove javascript output file [ %s ]", output)
            throw new GradleException(ex)
        }

        // The merge also goes through the compressor, at WHITESPACE_ONLY, so the group's files are
        // joined and stripped of whitespace. Inputs already minified at SIMPLE_OPTIMIZATIONS keep
        // that result.
        JavaScriptCompressor compressor = new JavaScriptCompressor(
                files,
                output,
                CompilationLevel.WHITESPACE_ONLY
        )
        compressor.compress()

        return output
    }

    def compressCssEntities(document) {
        def entities = document.getCssEntities()
        return compressEntities(
                entities,
                { entry -> compressCssEntry(entry) },
                { name, files -> concatCssFiles(name, files) }
        )
    }

    def compressCssEntry(entry) {
        if (!entry.compress) {
            return entry.file
        }

        def input = entry.file
        def output = randomFile(entry.file, ".css")
        SimpleCSSCompressor compressor = new SimpleCSSCompressor(input, output)
        compressor.compress()

        return output
    }

    def concatCssFiles(name, files) {
        def output = getOutputFileOf(name)

        if (output.exists() && !output.delete()) {
            def ex = String.format("fail to remove css output file [ %s ]", output)
            throw new GradleException(ex)
        }

        // CSS groups are joined by plain concatenation, with no further minifying.
        FileConcator concator = new FileConcator(files, output)
        concator.concat()

        return output
    }

    def generateJavaScriptViews(index, AngularCompressorConfig config) {
        // With no views or an empty view set, this returns an empty list, so adding it in run
        // changes nothing.
        if (config.views == null) {
            return []
        }
        def files = config.views.files
        if (files.isEmpty()) {
            return []
        }

        def outputDir = getOutputDirectory()
        def xName = config.viewName

        // viewName is the output path relative to the output directory. It may contain
        // subdirectories, so the parent is created below.
        if (StringUtils.isBlank(xName)) {
            throw new GradleException("the given x-name for the views is empty or null, please check the configuration.")
        }

        def output = new File(outputDir, xName)
        File parent = output.getParentFile()
        if (!parent.exists() && !parent.mkdirs()) {
            String ex = String.format("fail to create views parrent directory [ %s ]", parent)
            throw new GradleException(ex)
        }

        AngularViewGenerator viewGenerator = new AngularViewGenerator(
                files,
                index,
                config.moduleName,
                output
        )
        viewGenerator.generate()
        return output
    }

    // Groups the entities by name (keeping first-seen order), loads every entry
    // through onLoad and then merges each group through onConcat.
    def compressEntities(entities, onLoad, onConcat) {
        // The HashMap keeps no order, so this list fixes the result order to each name's first
        // appearance. For entries a→x, b→y, c→x, the names are [x, y], group x holds [a', c'], and
        // the two merged files come back in the order x, y.
        List<String> entityNames = []
        Map<String, List<File>> entityMap = new HashMap<>()
        entities.forEach { entry ->
            def name = entry.name

            if (!entityNames.contains(name)) {
                entityNames.add(name)
            }

            // onLoad runs once for every entry, including entries whose name was seen before, in
            // source order within the group.
            def file = onLoad.call(entry)
            if (!entityMap.containsKey(name)) {
                entityMap.put(name, [])
            }
            def files = entityMap.get(name)
            files.add(file)
        }

        List<File> newEntities = []
        entityNames.forEach { name ->
            def files = entityMap.get(name)
            def file = onConcat.call(name, files)
            newEntities.add(file)
        }

        return newEntities
    }

    def randomFile(file, ending) {
        // The MD5 hex of the source path is only the name prefix; createTempFile adds a unique
        // suffix, so the same source gets a new file on each run.
        String name = DigestUtils.md5Hex(file.toString())
        File buildDir = AngularCompressorPlugin.getBuildDirectory(project)
        return File.createTempFile(name, ending, buildDir)
    }

    def getOutputDirectory() {
        AngularCompressorConfig compressorConfig = project.extensions.getByName("angularcomp")

        def output = compressorConfig.output
        if (output == null) {
            File buildDir = AngularCompressorPlugin.getBuildDirectory(project)
            output = new File(buildDir, DEFAULT_OUTPUT)
        } else {
            // Rebuilding from toString accepts any configured value whose string form is a path,
            // such as a String or a File.
            output = new File(output.toString())
        }

        if (!output.exists() && !output.mkdirs()) {
            String ex = String.format("fail to create output directory at [ %s ]", output)
            throw new GradleException(ex)
        }

        return output
    }

    def getOutputFileOf(name) {
        def outputDir = getOutputDirectory()
        File file = new File(outputDir, name)
        // An existing file is returned as it is; both concat methods delete it themselves before
        // writing.
        if (file.exists()) {
            return file
        }

        File parent = file.getParentFile()
        // Group names may include subdirectories, so the parent directory is created before the
        // file is written.
        if (!parent.exists() && !parent.mkdirs()) {
            String ex = String.format("fail to create the directory  [ %s ]", parent)
            throw new GradleException(ex)
        }

        return file
    }

}
