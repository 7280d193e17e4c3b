// Build step run by gmavenplus at generate-sources: puts AAR classes on the class path, links the
// Android resources with Debian's aapt (app ids pinned to the committed R.java), and lays out the
// sources that compile (src/main/java less build/excluded.txt, plus stubs/).
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def appPkg = project.properties['app.package']
def aarsDir = new File(target, 'aars'); aarsDir.mkdirs()
def aarRes = new File(target, 'aar-res')
def extraPkgs = [] as LinkedHashSet
def resDirs = []

def unzip = { File zip, File dest, Closure want ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            if (!e.directory && want(e.name)) {
                def out = new File(dest, e.name); out.parentFile.mkdirs()
                out.withOutputStream { o -> o << z.getInputStream(e) }
            }
        }
    }
}

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarsDir, "${a.groupId}__${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.done')
    if (!stamp.exists()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(a.file, dir) { n -> n == 'classes.jar' || n == 'AndroidManifest.xml' || n == 'R.txt' || n.startsWith('res/') || n.startsWith('libs/') }
        def classes = new File(dir, 'classes.jar')
        if (!classes.exists()) new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
        def libs = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: []
        if (libs) {   // merge libs/*.jar into one jar beside classes.jar
            def merged = new File(dir, 'classes-merged.jar'); def seen = [] as Set
            new java.util.zip.ZipOutputStream(new FileOutputStream(merged)).withCloseable { zo ->
                ([classes] + libs).each { j ->
                    new ZipFile(j).withCloseable { z -> z.entries().each { e ->
                        if (!e.directory && seen.add(e.name)) { zo.putNextEntry(new java.util.zip.ZipEntry(e.name)); zo << z.getInputStream(e); zo.closeEntry() }
                    } }
                }
            }
        }
        stamp.text = 'ok'
    }
    def merged = new File(dir, 'classes-merged.jar')
    a.file = merged.exists() ? merged : new File(dir, 'classes.jar')
    def h = new DefaultArtifactHandler('aar'); h.addedToClasspath = true; h.extension = 'jar'; h.language = 'java'
    a.artifactHandler = h
    def rtxt = new File(dir, 'R.txt'), res = new File(dir, 'res')
    if (rtxt.exists() && rtxt.length() > 0 && res.exists()) {
        def copy = new File(aarRes, dir.name)
        if (!copy.exists()) {
            res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
                def out = new File(copy, res.toPath().relativize(f.toPath()).toString()); out.parentFile.mkdirs()
                if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                    def t = f.getText('UTF-8')
                    t = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    t = t.replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
                    out.setText(t, 'UTF-8')
                } else out.bytes = f.bytes
            }
        }
        resDirs << copy
        def m = new File(dir, 'AndroidManifest.xml')
        if (m.exists()) { def p = (m.text =~ /package="([^"]+)"/); if (p) extraPkgs << p[0][1] }
    }
}

// public.xml from the committed R.java: the app's ids keep their values
def rJava = new File(base, "src/main/java/${appPkg.replace('.', '/')}/R.java")
def committed = [:]
def type = null
rJava.eachLine { l ->
    def c = (l =~ /class (\w+)\s*\{/); if (c) type = c[0][1]
    def f = (l =~ /public static (?:final )?int (\w+)\s*=\s*(-?\w+);/)
    if (f && type != 'R') committed["$type/${f[0][1]}".toString()] = Integer.decode(f[0][2])
}
def genRes = new File(target, 'generated-res/values'); genRes.mkdirs()
def resTypes = ['anim', 'animator', 'array', 'color', 'drawable', 'layout', 'mipmap', 'raw', 'string', 'style', 'xml', 'font', 'dimen', 'id', 'integer', 'bool', 'attr']
def declared = [] as Set
def styleNames = [:]
def appRes = new File(base, 'src/main/res')
if (appRes.exists()) appRes.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def folder = f.parentFile.name.split('-')[0]
    if (folder == 'values') {
        (f.text =~ /<(string-array|integer-array|array|string|color|style|dimen|integer|bool|plurals)\s+name="([^"]+)"/).each { m ->
            def t = m[1].endsWith('array') ? 'array' : m[1]
            def key = "$t/${m[2].replace('.', '_')}".toString()
            declared << key; if (t == 'style') styleNames[key] = m[2]
        }
    } else declared << "$folder/${f.name.replaceFirst(/\..*$/, '')}".toString()
}
def missingRes = committed.keySet().findAll { !declared.contains(it) }
if (missingRes) log.warn("R.java names with no resource (not pinned): ${missingRes.size()} ${missingRes.take(20)}")
new File(genRes, 'public.xml').setText('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
    committed.findAll { declared.contains(it.key) }.collect { k, v ->
        def (t, n) = k.split('/'); if (t == 'style') n = styleNames[k]
        "  <public type=\"$t\" name=\"$n\" id=\"0x${Integer.toHexString(v)}\"/>"
    }.join('\n') + '\n</resources>\n', 'UTF-8')

// aapt
def rOut = new File(target, 'generated-sources/r'); rOut.deleteDir(); rOut.mkdirs()
def apk = new File(target, "${project.artifactId}.ap_")
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', new File(target, 'generated-res').path]
if (appRes.exists()) cmd += ['-S', appRes.path]
resDirs.each { cmd += ['-S', it.path] }
def assets = new File(base, 'src/main/assets')
if (assets.exists()) cmd += ['-A', assets.path]
if (extraPkgs) cmd += ['--extra-packages', extraPkgs.join(':')]
cmd += ['-J', rOut.path, '-F', apk.path, '--output-text-symbols', target.path]
def proc = cmd.execute(); def err = new StringBuilder(); proc.consumeProcessErrorStream(err); proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)
new File(rOut, "${appPkg.replace('.', '/')}/R.java").delete()

// every pinned id must come out of aapt unchanged
def linked = [:]
new File(target, 'R.txt').eachLine { l -> def p = l.split(' '); if (p.length == 4) linked["${p[1]}/${p[2]}".toString()] = Integer.decode(p[3]) }
def bad = committed.findAll { declared.contains(it.key) && linked[it.key] != it.value }
if (bad) throw new RuntimeException("aapt ids differ from R.java: ${bad.take(20)}")

// sources: src/main/java less build/excluded.txt (one path a line, relative to src/main/java), and stubs/
def excluded = new File(base, 'build/excluded.txt').readLines()*.trim().findAll { it && !it.startsWith('#') }.collect { it.split(/\s+/)[0] } as Set
def srcRoot = new File(base, 'src/main/java')
def inc = new File(target, 'src-included'); inc.deleteDir()
srcRoot.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = srcRoot.toPath().relativize(f.toPath()).toString()
    if (!excluded.contains(rel)) {
        def link = new File(inc, rel); link.parentFile.mkdirs()
        java.nio.file.Files.createSymbolicLink(link.toPath(), f.toPath())
    }
}
project.compileSourceRoots.clear()
project.addCompileSourceRoot(inc.path)
project.addCompileSourceRoot(rOut.path)
def stubs = new File(base, 'stubs')
if (stubs.exists()) project.addCompileSourceRoot(stubs.path)

// Robolectric finds the resources and manifest without Gradle
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
cfg.text = "android_resource_apk=${apk.absolutePath}\nandroid_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').absolutePath}\n" +
        "android_custom_package=${appPkg}\n" + (assets.exists() ? "android_merged_assets=${assets.absolutePath}\n" : '')
