// Build step run by Maven before the compilers (see pom.xml): javac and kotlinc can't read .aar files,
// so this unpacks each Android library that Maven fetched, jetifies the ones built for the old support
// library, runs aapt for R and the resource package, and writes Robolectric's test_config.properties.
// Use: java -cp <jetifier-processor> Prepare.java <project dir>
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Prepare {
    public static void main(String[] args) throws Exception {
        // args[0] is the project directory; every output goes under its target directory.
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        // Library res directories appended later as extra -S arguments act as overlays, and
        // --auto-add-overlay lets them add resources the app's own res lacks; -J receives the
        // generated R sources and -F the resource package.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-J", mkdirs(target.resolve("generated-sources/r")).toString(),
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-S", base.resolve("src/main/res").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", target.resolve("resources.ap_").toString()));
        // Package names from main-scope library manifests, passed to aapt as --extra-packages so
        // it also writes an R class in each of those packages.
        List<String> packages = new ArrayList<>();
        for (String scope : new String[] {"main", "test"}) {
            File[] aars = target.resolve("aars/" + scope).toFile().listFiles();
            // listFiles returns null when the scope directory does not exist, which is treated as
            // no libraries.
            for (File aar : aars == null ? new File[0] : aars) {
                // From here on the jetified copy is read, and its name, with the jetified- prefix,
                // names the res directory.
                if (aar.getName().startsWith("com.afollestad") || aar.getName().startsWith("me.zhanghai")) aar = jetify(aar);
                Path res = target.resolve("aar/" + aar.getName() + "/res");
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        if (e.getName().equals("classes.jar")) {
                            // Main-scope library classes land in target/classes, test-scope ones
                            // in target/test-classes.
                            unzipClasses(zip.getInputStream(e), mkdirs(target.resolve(scope.equals("main") ? "classes" : "test-classes")));
                        } else if (e.getName().startsWith("res/") && !e.isDirectory()) {
                            // An entry res/values/a.xml lands at target/aar/<aar
                            // name>/res/values/a.xml, its parent directories created first.
                            Path to = mkdirs(res.getParent().resolve(e.getName()).getParent()).resolve(Paths.get(e.getName()).getFileName());
                            // XML entries are read whole as UTF-8 text so that each self-closing
                            // <id name="x"/> is written back as <item type="id" name="x"/>; every
                            // other entry is copied as bytes.
                            String text = e.getName().endsWith(".xml") ? new String(zip.getInputStream(e).readAllBytes(), "UTF-8") : null;
                            if (text == null) Files.copy(zip.getInputStream(e), to, StandardCopyOption.REPLACE_EXISTING);
                            else Files.writeString(to, text.replaceAll("<id name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>"));
                        } else if (e.getName().equals("AndroidManifest.xml")) {
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                            // Only the first package attribute is taken, and test-scope manifests
                            // are read but not recorded.
                            if (m.find() && scope.equals("main")) packages.add(m.group(1));
                        }
                    }
                }
                // Test-scope resources are unpacked but never passed to aapt, and a library with
                // no res entries adds no -S.
                if (scope.equals("main") && Files.isDirectory(res)) command.addAll(List.of("-S", res.toString()));
            }
        }
        // With no main-scope libraries this passes an empty package list.
        command.addAll(List.of("--extra-packages", String.join(":", packages)));
        // aapt output goes to this process's console; a nonzero exit stops the step before the
        // test config is written.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Robolectric reads com/android/tools/test_config.properties from the test classpath.
        Path config = mkdirs(target.resolve("test-classes/com/android/tools")).resolve("test_config.properties");
        // The assets directory is created if absent so that the path written here exists.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_merged_assets=" + mkdirs(target.resolve("assets"))
                + "\nandroid_custom_package=kr.co.pridera.ringmaker\n");
    }

    static File jetify(File aar) {
        // For target/aars/main/x.aar this is target/aars/jetified-x.aar, outside both scope
        // directories.
        File out = new File(aar.getParentFile().getParentFile(), "jetified-" + aar.getName());
        // Uses Jetifier's default mapping config to rewrite this one library into out.
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false, false, true, null)
                .transform2(Collections.singleton(new FileMapping(aar, out)), true, false);
        return out;
    }

    static void unzipClasses(InputStream jar, Path dir) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        // Files.copy reads the stream only to the end of the current entry, so each loop step
        // copies exactly one class.
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // Directories and non-class entries, such as the jar manifest, are skipped.
            if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
            Path to = mkdirs(dir.resolve(e.getName()).getParent()).resolve(Paths.get(e.getName()).getFileName());
            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static Path mkdirs(Path dir) throws IOException {
        // createDirectories succeeds when the directory already exists and returns the path, so
        // calls can be chained inline.
        return Files.createDirectories(dir);
    }
}
