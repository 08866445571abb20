// Android build steps that Maven has no plugin for, run in generate-sources (gmavenplus):
// AAR classes on the class paths, merged manifest and assets, resources by Debian's aapt (the app's ids
// pinned from src/main/java/org/ralteno/v2/R.java), BuildConfig, the native core stand-in (gcc) and the
// test_config.properties that Robolectric reads.
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

def ANDROID = 'http://schemas.android.com/apk/res/android'
def TOOLS = 'http://schemas.android.com/tools'
def base = project.basedir
def target = new File(project.build.directory)
def gen = new File(project.properties['gen.dir'])
def pkg = project.properties['app.package']
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'

def run = { List cmd ->
    def p = cmd.execute(null, base)
    def out = new StringBuffer(), err = new StringBuffer()
    p.waitForProcessOutput(out, err)
    [p.exitValue(), out.toString() + err.toString()]
}

// 1. AARs: unzipped under target/aar, the artifact re-pointed at its classes.jar and put on the class paths.
def aarRoot = new File(target, 'aar')
def aars = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.unzipped')
    if (!stamp.exists()) {
        ant.unzip(src: a.file, dest: dir)
        def res = new File(dir, 'res')
        if (res.isDirectory()) res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values'))
                f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        }
        stamp.text = ''
    }
    def jar = new File(dir, 'classes.jar')
    if (!jar.exists()) ant.jar(destfile: jar) { }
    def libs = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }
    if (libs) {   // the AAR's own jars go on the class path with its classes
        def all = new File(dir, 'all-classes.jar')
        if (!all.exists()) ant.jar(destfile: all) { zipfileset(src: jar); libs.each { zipfileset(src: it) } }
        jar = all
    }
    a.file = jar
    a.artifactHandler.addedToClasspath = true
    aars << dir
}

// 2. BuildConfig, as Android builds write it.
def bc = new File(gen, "buildconfig/${pkg.replace('.', '/')}/BuildConfig.java")
bc.parentFile.mkdirs()
def debug = project.properties['app.buildType'] == 'debug'
bc.text = """/** Automatically generated file. DO NOT MODIFY */
package ${pkg};

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("${debug}");
  public static final String APPLICATION_ID = "${pkg}";
  public static final String BUILD_TYPE = "${project.properties['app.buildType']}";
}
"""
project.addCompileSourceRoot(new File(gen, 'buildconfig').path)

// 3. The native core stand-in.
def stubs = new File(base, 'stubs/ralteno_core')
def cFiles = stubs.isDirectory() ? stubs.listFiles().findAll { it.name.endsWith('.c') }.collect { it.path }.sort() : []
if (cFiles) {
    new File(target, 'native').mkdirs()
    def (rc, out) = run(['gcc', '-shared', '-fPIC', '-O1', '-std=gnu11', '-o', new File(target, 'native/libralteno_core.so').path] + cFiles + ['-lpthread', '-lm'])
    if (rc != 0) throw new RuntimeException("gcc failed:\n" + out)
}

// 4. Merged manifest: the app's, with the libraries' permissions and components.
def appManifest = new File(base, 'src/main/AndroidManifest.xml')
if (!appManifest.exists()) { log.warn('no src/main/AndroidManifest.xml: resources skipped'); return }
def dbf = DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def doc = dbf.newDocumentBuilder().parse(appManifest)
def root = doc.documentElement
def application = root.getElementsByTagName('application').item(0)
def elements = { node -> (0..<node.childNodes.length).collect { node.childNodes.item(it) }.findAll { it.nodeType == 1 } }
def seen = [] as Set
elements(root).each { seen << it.tagName + it.getAttributeNS(ANDROID, 'name') }
elements(application).each { seen << it.tagName + it.getAttributeNS(ANDROID, 'name') }
def libPackages = []
aars.each { dir ->
    def mf = new File(dir, 'AndroidManifest.xml')
    if (!mf.exists()) return
    def lib = dbf.newDocumentBuilder().parse(mf).documentElement
    def libPkg = lib.getAttribute('package')
    def rTxt = new File(dir, 'R.txt')
    if (new File(dir, 'res').isDirectory() || (rTxt.exists() && rTxt.text.trim())) libPackages << libPkg
    elements(lib).each { e ->
        if (e.tagName in ['uses-permission', 'permission'] && seen.add(e.tagName + e.getAttributeNS(ANDROID, 'name')))
            root.insertBefore(doc.importNode(e, true), application)
        if (e.tagName != 'application') return
        elements(e).each { c ->
            if (c.getAttributeNS(TOOLS, 'node') == 'remove') return
            def key = c.tagName + c.getAttributeNS(ANDROID, 'name')
            if (seen.add(key)) { application.appendChild(doc.importNode(c, true)); return }
            def mine = elements(application).find { it.tagName + it.getAttributeNS(ANDROID, 'name') == key }
            elements(c).findAll { it.tagName == 'meta-data' }.each { m ->
                if (!elements(mine).any { it.getAttributeNS(ANDROID, 'name') == m.getAttributeNS(ANDROID, 'name') })
                    mine.appendChild(doc.importNode(m, true))
            }
        }
    }
}
def merged = new File(target, 'android/AndroidManifest.xml')
merged.parentFile.mkdirs()
def sw = new StringWriter()
TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw))
merged.text = sw.toString().replace('${applicationId}', pkg)

// 5. Assets of the app and the libraries, merged.
def assets = new File(target, 'android/assets')
ant.delete(dir: assets, quiet: true); assets.mkdirs()
([new File(base, 'src/main/assets')] + aars.collect { new File(it, 'assets') }).findAll { it.isDirectory() }.each { dir ->
    ant.copy(todir: assets, overwrite: false) { fileset(dir: dir) }
}
// The Tapekit kernel page's stand-in (stubs/tapekit), packed as assets/tapekit/host.html with its folder of
// local sites inlined ("<name>.tape/<path>" -> base64).
def tapekit = new File(base, 'stubs/tapekit')
if (tapekit.isDirectory()) {
    def sitesDir = new File(tapekit, 'sites'), sites = new TreeMap()
    sitesDir.eachFileRecurse(groovy.io.FileType.FILES) { sites[sitesDir.toURI().relativize(it.toURI()).path] = it.bytes.encodeBase64().toString() }
    new File(assets, 'tapekit').mkdirs()
    def json = '{' + sites.collect { k, v -> '"' + k.replace('\\', '\\\\').replace('"', '\\"') + '":"' + v + '"' }.join(',') + '}'
    new File(assets, 'tapekit/host.html').text = new File(tapekit, 'host.html').text.replace('/*SITES*/{}', json)
}

// 6. The app's resources with a values/public.xml that pins the ids R.java gives them.
def appRes = new File(target, 'android/app-res')
ant.delete(dir: appRes, quiet: true)
ant.copy(todir: appRes) { fileset(dir: new File(base, 'src/main/res')) }
def valuesText = new File(appRes, 'values').listFiles()?.findAll { it.name.endsWith('.xml') }*.text?.join('\n') ?: ''
def fileNames = [:].withDefault { [] as Set }
appRes.eachDir { d -> d.eachFile { f -> fileNames[d.name.split('-')[0]] << f.name.replaceFirst(/\..*$/, '') } }
def rJava = new File(base, 'src/main/java/' + pkg.replace('.', '/') + '/R.java').text
def publics = [], type = null
rJava.eachLine { line ->
    def t = line =~ /class (\w+)\s*\{/
    if (t.find()) type = t.group(1)
    def m = line =~ /int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);/
    if (!m.find()) return
    def name = m.group(1), id = m.group(2).startsWith('0x') ? Long.decode(m.group(2)) : Long.parseLong(m.group(2))
    def isFile = type in ['drawable', 'mipmap', 'raw', 'xml', 'layout', 'font', 'menu', 'anim']
    def resName = isFile || valuesText.contains("name=\"${name}\"") ? name : name.replace('_', '.')
    def present = isFile ? fileNames[type].contains(name) : valuesText.contains("name=\"${resName}\"")
    if (present) publics << "  <public type=\"${type}\" name=\"${resName}\" id=\"0x${Long.toHexString(id)}\"/>"
    else log.warn("R.java names ${type}/${name}, which src/main/res lacks")
}
new File(appRes, 'values').mkdirs()
new File(appRes, 'values/public.xml').text = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n${publics.join('\n')}\n</resources>\n"

// 7. aapt: resources.ap_ and R for the library packages (the app's R is src/main/java/.../R.java).
def rDir = new File(gen, 'r')
ant.delete(dir: rDir, quiet: true); rDir.mkdirs()
def apk = new File(target, 'android/resources.ap_')
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', merged.path, '-I', frameworkRes,
           '--min-sdk-version', '26', '--target-sdk-version', '34', '-S', appRes.path] +
        aars.collect { new File(it, 'res') }.findAll { it.isDirectory() }.collectMany { ['-S', it.path] } +
        ['-A', assets.path, '-m', '-J', rDir.path, '--extra-packages', libPackages.unique().join(':'), '-F', apk.path]
def dropped = [] as Set
def libRes = aars.collect { new File(it, 'res') }.findAll { it.isDirectory() }
for (int i = 0; ; i++) {
    def (rc, out) = run(cmd)
    if (rc == 0) break
    // Debian's framework-res.apk is API 29: drop the newer framework attributes that library resources use.
    def missing = (out =~ /(?:No resource identifier found for attribute '|unable to find attribute android:|matches the given name: attr 'android:)(\w+)/)
            .collect { it[1] } - dropped
    if (!missing || i > 20) throw new RuntimeException('aapt failed:\n' + out)
    missing.each { attr ->
        libRes.each { dir -> dir.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml') || !f.text.contains("android:${attr}")) return
            f.text = f.text.replaceAll(/\s*android:${attr}="[^"]*"/, '').replaceAll(/\s*<item name="android:${attr}">[^<]*<\/item>/, '')
                    .replaceAll(/\s*<attr name="android:${attr}"\s*\/>/, '')
        } }
        dropped << attr
    }
}
if (dropped) log.info('framework attributes dropped from library resources: ' + dropped.join(', '))
new File(rDir, pkg.replace('.', '/') + '/R.java').delete()
project.addCompileSourceRoot(rDir.path)

// 8. What Robolectric reads to find the resources, manifest and assets.
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_resource_apk=${apk.path}
android_merged_manifest=${merged.path}
android_merged_assets=${assets.path}
android_custom_package=${pkg}
"""
