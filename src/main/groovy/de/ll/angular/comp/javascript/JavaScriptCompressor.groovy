/*
 * Compiles a set of JavaScript files with the Closure Compiler and writes the combined result to
 * one output file. The constructor only stores the inputs, output and level. compress() reads
 * every input, compiles it at the chosen level (simple optimizations if none is given) and writes
 * the compiled source. A failed compile throws a GradleException listing each error, so no output
 * is written in that case.
 */
package de.ll.angular.comp.javascript

import com.google.javascript.jscomp.CompilationLevel
import com.google.javascript.jscomp.CompilerOptions
import com.google.javascript.jscomp.JSError
import com.google.javascript.jscomp.Result
import com.google.javascript.jscomp.SourceFile
import org.gradle.api.GradleException

class JavaScriptCompressor {

    def inputs
    def output
    def compilationLevel

    JavaScriptCompressor(def inputs, def output, def compilationLevel = null) {
        this.inputs = inputs
        this.output = output
        this.compilationLevel = compilationLevel
    }

    void compress() {
        def externs = []

        List sourceFiles = []

        // Each input is turned into a path with toString before it is read.
        inputs.forEach { input ->
            def file = new File(input.toString())
            def sourceFile = SourceFile.fromFile(file)
            sourceFiles.add(sourceFile)
        }

        // The default is stored back in the field, so later calls reuse it.
        if (compilationLevel == null) {
            compilationLevel = CompilationLevel.SIMPLE_OPTIMIZATIONS
        }
        CompilerOptions options = new CompilerOptions()
        compilationLevel.setOptionsForCompilationLevel(options)

        com.google.javascript.jscomp.Compiler compiler = new com.google.javascript.jscomp.Compiler()

        // No externs are passed, so the compiler sees only the given sources.
        Result result = compiler.compile(externs, sourceFiles, options)

        if (!result.success) {
            handleError(result)
        }

        String content = compiler.toSource()

        File out = new File(output.toString())

        // write replaces any existing content of the output file.
        out.write(content)
    }

    // Collects all compiler errors into one message and fails the build
    private void handleError(Result result) {
        String lineSeparator = System.getProperty("line.separator")
        StringBuffer sb = new StringBuffer()
        JSError[] jsErrors = result.errors

        Arrays.stream(jsErrors).forEach { error ->
            String line = String.format("ERROR [%s:%s] - %s", error.sourceName, error.lineNumber, error.description)
            sb.append(line).append(lineSeparator)
        }

        throw new GradleException(sb.toString())
    }
}
