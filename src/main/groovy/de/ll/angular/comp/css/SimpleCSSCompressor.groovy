/*
 * Minifies one CSS file into another with the YUI compressor; the streams it opens are closed
 * whether compression succeeds or fails.
 */
package de.ll.angular.comp.css

import com.yahoo.platform.yui.compressor.CssCompressor

import org.apache.commons.io.IOUtils

class SimpleCSSCompressor {

    def input
    def output

    SimpleCSSCompressor(input, output) {
        this.input = input
        this.output = output
    }

    public void compress() {
        // Paths come from toString, so strings or File objects both work.
        File inFile = new File(input.toString())
        File outFile = new File(output.toString())

        Reader reader = new FileReader(inFile)
        Writer writer = new FileWriter(outFile)

        try {
            CssCompressor cssCompressor = new CssCompressor(reader)
            // -1 disables line breaking in the compressed output
            cssCompressor.compress(writer, -1)
        } catch (Throwable e) {
            // Closing flushes the writer; the error is then rethrown to the caller.
            IOUtils.closeQuietly(reader)
            IOUtils.closeQuietly(writer)
            throw e
        }

        IOUtils.closeQuietly(reader)
        IOUtils.closeQuietly(writer)
    }
}
