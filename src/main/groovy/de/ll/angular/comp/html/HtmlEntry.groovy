/*
 * Holds an HTML entry's name, file and compress setting as untyped properties.
 */
package de.ll.angular.comp.html

class HtmlEntry {
    def name
    def file
    def compress
}
