/*
 * Reads an index HTML page once with jsoup and lists the stylesheet links and scripts that carry
 * an x-name attribute as HtmlEntry objects, in page order. write puts a copy of the page into a new
 * file with those elements replaced by links to the merged files, relative to the new file.
 */
package de.ll.angular.comp.html

import de.ll.angular.comp.utils.FileConcator

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class HtmlIndexDocument {

    private static final String CSS_SELECTOR = "link[rel=stylesheet][x-name][href]"
    private static final String JAVASCRIPT_SELECTOR = "script[x-name][src]"

    def index
    def document
    def cssEntities = []
    def javaScriptEntities = []

    HtmlIndexDocument(File index) {
        this.index = index
    }

    void parse() {
        document = Jsoup.parse(index, "UTF-8")
        cssEntities = toEntries(document.select(CSS_SELECTOR), "href")
        javaScriptEntities = toEntries(document.select(JAVASCRIPT_SELECTOR), "src")
    }

    private def toEntries(elements, String fileAttribute) {
        File directory = index.absoluteFile.parentFile
        return elements.collect { element ->
            new HtmlEntry(
                    name: element.attr("x-name"),
                    file: new File(directory, element.attr(fileAttribute)),
                    compress: element.hasAttr("x-compress")
            )
        }
    }

    /**
     * Each kind's new elements stand, in the given order, where the first entry of that kind stood;
     * scripts go to the end of the body when the page had no script entry.
     */
    void write(File output, javaScripts, cssFiles) {
        Document page = document.clone()
        File directory = output.absoluteFile.parentFile

        def links = cssFiles.collect { file ->
            page.createElement("link").attr("rel", "stylesheet").attr("href", FileConcator.relativeFile(directory, file))
        }
        replaceEntries(page, page.select(CSS_SELECTOR), links)

        def scripts = javaScripts.collect { file ->
            page.createElement("script").attr("src", FileConcator.relativeFile(directory, file))
        }
        replaceEntries(page, page.select(JAVASCRIPT_SELECTOR), scripts)

        output.write(page.outerHtml(), "UTF-8")
    }

    private static void replaceEntries(Document page, entries, newElements) {
        if (entries.isEmpty()) {
            newElements.each { page.body().appendChild(it) }
            return
        }
        def first = entries.first()
        newElements.each { first.before(it) }
        entries.remove()
    }
}
