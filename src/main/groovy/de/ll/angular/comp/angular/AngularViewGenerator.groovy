/*
 * Generates a JavaScript file that preloads HTML views into an AngularJS module's $templateCache.
 * generate opens a run block on the named module, then has appendView add one $templateCache.put
 * call per input file. Each call is keyed by the file's path relative to the index file's
 * directory and holds the minified, quote-escaped HTML. The assembled script then replaces
 * whatever was at the output path.
 */
package de.ll.angular.comp.angular

import com.googlecode.htmlcompressor.compressor.HtmlCompressor

class AngularViewGenerator {

    private static String TAB = "\t"

    def index = null

    def inputs = null

    def output = null

    def applicationName = null

    /**
     * Arguments arrive as inputs, index, applicationName, output; index and output only need a
     * toString giving a path, and inputs must support forEach.
     */
    AngularViewGenerator(def inputs, def index, def applicationName, def output) {
        this.inputs = inputs
        this.output = output
        this.index = index
        this.applicationName = applicationName
    }

    void generate() {
        StringBuffer sb = new StringBuffer()
        // With one argument, angular.module looks up an existing module, so the application module
        // must be defined before this script runs.
        sb.append("angular.module('").append(applicationName).append("')")
        sb.append(".run([\"\$templateCache\", function(\$templateCache) {console.log(\"views\");")
        appendNewLine(1, sb)
        inputs.forEach {
            appendView(it, sb)
        }

        sb.append("}]);")
        // write overwrites any existing file.
        File outputFile = new File(output.toString())
        outputFile.write(sb.toString())

    }

    void appendView(def file, def content) {
        def relPath = this.relativePath(file)
        def viewContent = this.readHtmlContent(file)
        // Backslashes are doubled before quotes are escaped; in the reverse order the backslash
        // added before each quote would itself be doubled, ending the JavaScript string early.
        viewContent = viewContent.replace("\\","\\\\") // change \ to \\
        viewContent = viewContent.replace("\'","\\\'") // change ' to \'
        // Line breaks kept by the compressor (pre, textarea, script) must not end the string.
        viewContent = viewContent.replace("\r","\\r").replace("\n","\\n")
        appendTabs(1, content)
        content.append("// #### View: ").append(file)
        appendNewLine(1, content)
        appendTabs(1, content)
        content.append("\$templateCache.put('").append(relPath.trim())
        content.append("','").append(viewContent).append("');")
        appendNewLine(2, content)
    }

    def relativePath(def file) {
        if (! (file instanceof File)) {
            file = new File(file.toString())
        }
        File indexFile = new File(index.toString())
        File parent = indexFile.getParentFile()
        // Example: index /app/index.html and file /app/views/a.html give "views/a.html"; a file
        // outside that directory comes back as its absolute path. The path is not URI-escaped.
        return parent.toURI().relativize(file.toURI()).getPath()
    }

    void appendTabs(int count, StringBuffer content) {
        for (int i = 0; i < count; i++) {
            content.append(TAB)
        }
    }

    void appendNewLine(int count, StringBuffer content) {
        // The platform line separator is used, so the generated script differs between Windows and
        // Unix builds.
        String lineSeparator = System.getProperty("line.separator")
        for (int i = 0; i < count; i++) {
            content.append(lineSeparator)
        }
    }

    /**
     * The file is read with Groovy's default charset and minified with HtmlCompressor's default
     * settings before escaping.
     */
    def readHtmlContent(def file) {
        File inFile = new File(file.toString())
        def content = inFile.text
        HtmlCompressor compressor = new HtmlCompressor()
        return compressor.compress(content)
    }


}
