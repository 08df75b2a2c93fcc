/*
 * Runs the angular-comp task through the plugin as Gradle applies it, on a small index and files
 * written into a temporary project folder.
 */
package de.ll.angular.comp

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.jsoup.Jsoup
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class AngularCompressorPluginTest {

    // Each test gets a new empty folder as the project directory, so files written by one test
    // never reach another.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    def dir
    Project project

    @Before
    void setUp() {
        dir = folder.root
        // The project is rooted in that folder, so the relative paths given to file and the
        // default output below all resolve inside it.
        project = ProjectBuilder.builder().withProjectDir(dir).build()
        // Applying the plugin by id is what makes the angularcomp extension and the angular-comp
        // task exist; the first test checks both.
        project.apply(plugin: 'angular-comp')
    }

    def file(String path, String text) {
        File f = new File(dir, path)
        f.parentFile.mkdirs()
        f.write(text)
        return f
    }

    def index(String body) {
        // The head keeps a title so a later test can check that parts of the page without x-name
        // survive the rewrite.
        project.angularcomp.index = file('index.html', "<html><head><title>Shop</title></head><body>${body}</body></html>")
    }

    def views(String viewName) {
        // Views come from the views folder of the project, and the module name is the one the
        // generated template cache script must start with.
        project.angularcomp.views = project.fileTree('views')
        project.angularcomp.viewName = viewName
        project.angularcomp.moduleName = 'shop'
    }

    def runTask() {
        // The task action is called directly, so a failure surfaces here as an exception that
        // shouldFail can catch.
        project.tasks.getByName('angular-comp').run()
    }

    def output(String path) {
        // This is where results land when no output folder is configured.
        new File(dir, 'build/angular-comp/output/' + path)
    }

    @Test
    void applyingThePluginAddsExtensionAndTask() {
        assertNotNull(project.extensions.findByName('angularcomp'))
        assertNotNull(project.tasks.findByName('angular-comp'))
    }

    @Test
    void stylesheetsOfOneGroupBecomeOneFileWithTheMinifiedPartFirst() {
        file('css/a.css', 'body {\n    color: red;\n}\n')
        file('css/b.css', 'p { margin: 0; }\n')
        index('<link rel="stylesheet" href="css/a.css" x-name="css/app.css" x-compress>' +
                '<link rel="stylesheet" href="css/b.css" x-name="css/app.css">')

        runTask()

        // The x-compress file is minified to body{color:red} and comes first in page order; b.css
        // has no x-compress and is copied unchanged after it.
        assertEquals('body{color:red}p { margin: 0; }\n', output('css/app.css').text)
    }

    @Test
    void scriptsOfOneGroupBecomeOneCompiledFile() {
        file('js/a.js', 'function first(value) {\n    return value + 1;\n}\n')
        file('js/b.js', 'function second() {\n    return first(2);\n}\n')
        index('<script src="js/a.js" x-name="js/app.js" x-compress></script><script src="js/b.js" x-name="js/app.js"></script>')

        runTask()

        // Both functions come out minified behind one 'use strict' prefix; trim ignores whitespace
        // at the end.
        assertEquals("'use strict';function first(a){return a+1};function second(){return first(2)};",
                output('js/app.js').text.trim())
    }

    @Test
    void aSyntaxErrorStopsTheBuildWithTheCompilerMessage() {
        def bad = file('js/bad.js', 'var a = ;\n')
        index('<script src="js/bad.js" x-name="js/app.js" x-compress></script>')

        def e = shouldFail { runTask() }

        assertTrue(e.message, e.message.contains("ERROR [${bad.path}:1]"))
    }

    @Test
    void viewsBecomeATemplateCacheScriptAfterTheOtherScripts() {
        file('js/a.js', 'var a = 1;\n')
        file('views/list.html', '<ul>\n  <li>it\'s</li>\n</ul>\n')
        file('views/code.html', '<pre>a\r\n  b</pre>')
        index('<script src="js/a.js" x-name="js/app.js"></script>')
        views('js/views.js')

        runTask()

        def views = output('js/views.js').text
        assertTrue(views, views.startsWith("angular.module('shop').run("))
        // Line breaks with their indentation become single spaces, and the apostrophe is escaped
        // so it cannot end the JavaScript string.
        assertTrue(views, views.contains("\$templateCache.put('views/list.html','<ul> <li>it\\'s</li> </ul>');"))
        // Inside pre the CR LF is kept as escape sequences and the two spaces stay, so
        // preformatted text is not collapsed.
        assertTrue(views, views.contains("\$templateCache.put('views/code.html','<pre>a\\r\\n  b</pre>');"))
        def scripts = page().select('script').collect { it.attr('src') }
        // The template cache script must load after the merged app script it depends on.
        assertEquals(['js/app.js', 'js/views.js'], scripts)
    }

    @Test
    void viewsAloneAreLoadedAtTheEndOfTheBody() {
        file('views/a.html', '<p>a</p>')
        index('<div>content</div>')
        views('views.js')

        runTask()

        // With no script entry in the page, write appends the scripts to the end of the body, so
        // the views script is the last child.
        assertEquals('views.js', page().body().children().last().attr('src'))
    }

    @Test
    void aBlankViewNameStopsTheBuild() {
        file('views/a.html', '<p>a</p>')
        index('')
        // A name of only spaces counts as blank and must fail the build.
        views(' ')

        def e = shouldFail { runTask() }

        assertTrue(e.message.contains('x-name for the views is empty'))
    }

    @Test
    void theNewIndexLoadsTheMergedFilesAndKeepsTheRestOfThePage() {
        file('css/a.css', 'p { margin: 0; }')
        file('js/a.js', 'var a = 1;')
        index('<link rel="stylesheet" href="css/a.css" x-name="css/app.css">' +
                '<script src="https://example.org/angular.js"></script>' +
                '<script src="js/a.js" x-name="js/app.js"></script>')

        runTask()

        def page = page()
        assertEquals('Shop', page.title())
        assertEquals(['css/app.css'], page.select('link').collect { it.attr('href') })
        // The external script has no x-name, so it stays where it was, ahead of the merged one.
        assertEquals(['https://example.org/angular.js', 'js/app.js'], page.select('script').collect { it.attr('src') })
    }

    @Test
    void theNewIndexGoesToTheConfiguredOutputWithPathsRelativeToIt() {
        file('js/a.js', 'var a = 1;')
        index('<script src="js/a.js" x-name="js/app.js"></script>')
        project.angularcomp.output = new File(dir, 'dist/site')

        runTask()

        def page = Jsoup.parse(new File(dir, 'dist/site/index.html'), 'UTF-8')
        // The src is relative to the new index, so it reads js/app.js even in dist/site.
        assertEquals('js/app.js', page.select('script').attr('src'))
        assertTrue(new File(dir, 'dist/site/js/app.js').exists())
    }

    @Test
    void aMissingIndexStopsTheBuild() {
        // First no index is set at all, then one is set to a file that does not exist, and both
        // must fail with their own message.
        def e = shouldFail { runTask() }
        assertTrue(e.message.contains('no index has been defined'))

        project.angularcomp.index = new File(dir, 'missing.html')
        e = shouldFail { runTask() }
        assertTrue(e.message.contains('missing.html'))
    }

    def page() {
        Jsoup.parse(output('index.html'), 'UTF-8')
    }

    static GradleException shouldFail(Closure action) {
        try {
            action()
        } catch (GradleException e) {
            return e
        }
        // This runs only when no GradleException came; fail throws, so nothing is returned, and
        // other exception types pass through.
        fail('the build went on')
    }
}
