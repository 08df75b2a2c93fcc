/*
 * Concatenates the text of the input files, in list order, into one output file, and separately
 * computes a file's path relative to a root directory.
 */
package de.ll.angular.comp.utils

class FileConcator {

    def inputs = []
    def output

    FileConcator(inputs, output) {
        this.inputs = inputs
        this.output = output
    }

    void concat() {
        StringBuffer sb = new StringBuffer()
        inputs.forEach({ input ->
            File f = new File(input.toString())
            String content = f.text
            sb.append(content)
        })
        File out = new File(output.toString())
        // Overwrites any existing output content.
        out.write(sb.toString())
    }

    static def relativeFile(root, file) {
        if (!(root instanceof File)) {
            root = new File(root.toString())
        }
        // An existing file given as root is replaced by its parent directory.
        if (root.isFile()) {
            root = root.parentFile
        }
        if (!(file instanceof File)) {
            file = new File(file.toString())
        }
        URI rootUri = root.toURI()
        URI fileUri = file.toURI()

        // Root /a/b and file /a/b/c/d.txt give c/d.txt; a file outside root yields its absolute
        // path. The path is not URI-escaped.
        return rootUri.relativize(fileUri).getPath()
    }
}
