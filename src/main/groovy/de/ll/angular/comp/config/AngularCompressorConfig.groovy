/*
 * Untyped property bag with five settings; Groovy generates accessors for each.
 */
package de.ll.angular.comp.config

class AngularCompressorConfig {
    def index
    def views
    def viewName
    def output
    def moduleName

}
