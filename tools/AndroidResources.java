/*
 * Turns the AAR dependencies into what a JVM test run of the app needs. main clears the generated
 * folders, unpacks AAR classes into the class folders, then copies each AAR's res (XML patched by
 * filterXml) and assets under target/android, collecting its R.txt lines by package and its
 * activity elements. After merging those activities into the app manifest and writing an overlay
 * attr, it runs aapt once over every resource folder, which gives the resource APK, the app's R
 * and a combined R.txt. Library R classes are rebuilt from that combined R.txt, so they must come
 * after aapt; the properties file then points the tests at the manifest and APK.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run by exec-maven-plugin at generate-sources):
 * unpacks the AARs' classes, compiles the resources with Debian's aapt into target/android/resources.ap_,
 * writes R for the app and for every library, and Robolectric's test_config.properties.
 * Arguments: project folder, framework-res.apk, main AARs, test AARs (class path lists).
 */
public class AndroidResources {
    static final String APP_PACKAGE = "world.earthbet.android";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        String framework = args[1];
        List<Path> main = paths(args[2]), test = paths(args[3]);
        Path target = base.resolve("target"), work = target.resolve("android");
        Path gen = target.resolve("generated-sources/r");
        // Cleared on every run so that files from an earlier run's set of AARs are not compiled
        // again; the class folders are not cleared here, which is why unpackClasses keeps stamps.
        deleteTree(work.resolve("res"));
        deleteTree(work.resolve("assets"));
        deleteTree(gen);
        Files.createDirectories(work.resolve("assets"));
        Files.createDirectories(gen);

        // Each class folder has its own stamp, so a change in the test AARs doesn't unpack the
        // main ones again.
        unpackClasses(main, target.resolve("classes"), work.resolve("classes.stamp"));
        unpackClasses(test, target.resolve("test-classes"), work.resolve("test-classes.stamp"));

        // Resources, assets, manifests and symbols of every AAR.
        List<Path> resDirs = new ArrayList<>();
        // Keyed by package in a TreeMap, so AARs sharing a package pool their symbol lines into
        // one R, and R files are written in package order.
        Map<String, List<String>> librarySymbols = new TreeMap<>();
        StringBuilder activities = new StringBuilder();
        int index = 0;
        for (Path aar : concat(main, test)) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String manifest = text(zip, "AndroidManifest.xml");
                String pkg = manifest == null ? null : attribute(manifest, "package");
                // The running index keeps folder names unique when two AARs share a file name,
                // e.g. 0-core and 1-core, numbering main AARs first, then test AARs.
                Path res = work.resolve("res").resolve(index++ + "-" + aar.getFileName().toString().replace(".aar", ""));
                boolean hasRes = false;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    if (e.getName().startsWith("res/")) {
                        Path out = res.resolve(e.getName().substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only XML under res/ is rewritten; other files, such as images, are
                        // copied byte for byte.
                        if (e.getName().endsWith(".xml")) data = filterXml(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(out, data);
                        hasRes = true;
                    } else if (e.getName().startsWith("assets/")) {
                        // All AARs' assets share one folder, so a later AAR's file overwrites an
                        // earlier one with the same path, and the app's own assets, copied after
                        // the loop, win over both.
                        Path out = work.resolve(e.getName());
                        Files.createDirectories(out.getParent());
                        Files.write(out, zip.getInputStream(e).readAllBytes());
                    }
                }
                // Only an AAR that had at least one res file gets its folder passed to aapt with
                // -S.
                if (hasRes) resDirs.add(res);
                String symbols = text(zip, "R.txt");
                // An AAR lacking a manifest package or a non-blank R.txt gets no R class of its
                // own.
                if (pkg != null && symbols != null && !symbols.isBlank()) {
                    librarySymbols.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(symbols.lines().collect(Collectors.toList()));
                }
                if (manifest != null) {
                    // Matches both a self-closing activity element and one with a body, lazily up
                    // to the first closing tag; DOTALL lets the body span lines.
                    Matcher m = Pattern.compile("<activity\\b(?:[^>]*/>|.*?</activity>)", Pattern.DOTALL).matcher(manifest);
                    while (m.find()) {
                        // A relative name such as .Main is made absolute with the library's
                        // package, since in the app's manifest it would otherwise resolve against
                        // the app's package.
                        String entry = m.group().replaceAll("android:name=\"\\.", "android:name=\"" + pkg + ".");
                        activities.append("        ").append(entry).append('\n');
                    }
                }
            }
        }
        Path appAssets = base.resolve("src/main/assets");
        if (Files.isDirectory(appAssets)) copyTree(appAssets, work.resolve("assets"));

        // The app's manifest with the libraries' activities (ComponentActivity of ui-test-manifest among them).
        String manifest = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        // The collected activities go in before the closing application tag, indented to match; a
        // manifest without that tag receives none of them.
        manifest = manifest.replace("</application>", activities + "    </application>");
        Path mergedManifest = work.resolve("AndroidManifest.xml");
        Files.writeString(mergedManifest, manifest);

        // API 29's framework lacks android:lStar: a local attr stands in for it.
        Path overlay = work.resolve("res/overlay/values");
        Files.createDirectories(overlay);
        // Declares the attr that filterXml renames android:lStar to, so the rewritten library XML
        // still finds it.
        Files.writeString(overlay.resolve("attrs.xml"),
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n    <attr name=\"android_lStar\" format=\"float\"/>\n</resources>\n");

        // -m puts R under package folders inside -J; with several -S folders, --auto-add-overlay
        // lets a resource found only in a later folder, like the overlay attr, be added;
        // --custom-package puts the app's R in APP_PACKAGE.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", mergedManifest.toString(), "-I", framework, "-S", base.resolve("src/main/res").toString(),
                "-S", overlay.getParent().toString()));
        // Library folders follow the app's res and the overlay, in the numbered order.
        for (Path r : resDirs) { command.add("-S"); command.add(r.toString()); }
        // --output-text-symbols writes R.txt into the work folder, the final table read back
        // below.
        command.addAll(List.of("-A", work.resolve("assets").toString(), "-J", gen.toString(),
                "-F", work.resolve("resources.ap_").toString(), "--output-text-symbols", work.toString(),
                "--custom-package", APP_PACKAGE));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // inheritIO sends aapt's messages to the build log; a non-zero exit stops the build before
        // any library R is written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Each library's R, from its own R.txt with the ids of the final table.
        Map<String, String> ids = new HashMap<>();
        // A line such as "int string app_name 0x7f0b0001" maps the key "string app_name" to its
        // value; split limit 4 keeps an int[] value with spaces whole in the fourth part.
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + " " + p[2], p[3]);
        }
        for (Map.Entry<String, List<String>> lib : librarySymbols.entrySet()) {
            // The app's R comes from aapt itself, so a library declaring the app's package would
            // only write a second R.java in the same place.
            if (lib.getKey().equals(APP_PACKAGE)) continue;
            writeLibraryR(gen, lib.getKey(), lib.getValue(), ids);
        }

        // Written into the test class folder, where the tests read it from the class path.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + mergedManifest + "\n"
                + "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** aapt 10 knows neither the {@code <id name/>} shorthand nor android:lStar. */
    static String filterXml(String xml) {
        // An id shorthand becomes the long item form with type id, and lStar is renamed both where
        // it names a style item and where it is set as an attribute.
        return xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                .replace("name=\"android:lStar\"", "name=\"android_lStar\"")
                .replace("android:lStar=", "android_lStar=");
    }

    /**
     * Keeps the library's own symbol names but takes every value from the final table, so its ids
     * match resources.ap_; a symbol absent from that table is dropped.
     */
    static void writeLibraryR(Path gen, String pkg, List<String> lines, Map<String, String> ids) throws IOException {
        Map<String, Map<String, String>> types = new TreeMap<>();
        for (String line : lines) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            String value = ids.get(p[1] + " " + p[2]);
            if (value == null) continue;
            // An int[] value is already a brace list in R.txt and becomes the Java array
            // initializer as it stands, with spaces padding the braces.
            String decl = "public static " + (p[0].equals("int[]") ? "int[] " : "int ") + p[2] + " = "
                    + (p[0].equals("int[]") ? value.replace("{", "{ ").replace("}", " }") : value) + ";";
            // TreeMaps sort both types and names, so the same input gives the same file; a name
            // listed twice keeps its last declaration.
            types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], decl);
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> type : types.entrySet()) {
            out.append("    public static final class ").append(type.getKey()).append(" {\n");
            for (String decl : type.getValue().values()) out.append("        ").append(decl).append('\n');
            out.append("    }\n");
        }
        out.append("}\n");
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, out);
    }

    /** Unzips each AAR's classes.jar and libs/*.jar into the class folder, unless the same AARs were unpacked last time. */
    static void unpackClasses(List<Path> aars, Path into, Path stamp) throws IOException {
        // Only each AAR's path and size go into the signature, one per line, so a different list,
        // order or size unpacks again.
        StringBuilder signature = new StringBuilder();
        for (Path aar : aars) signature.append(aar).append(' ').append(Files.size(aar)).append('\n');
        // Both the stamp and the class folder must exist for the skip.
        if (Files.exists(stamp) && Files.isDirectory(into) && Files.readString(stamp).contentEquals(signature)) return;
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                            for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                                // Jar manifests are skipped; other files with the same path in a
                                // later jar overwrite those of an earlier one.
                                if (c.isDirectory() || c.getName().equals("META-INF/MANIFEST.MF")) continue;
                                Path out = into.resolve(c.getName());
                                Files.createDirectories(out.getParent());
                                Files.write(out, jar.readAllBytes());
                            }
                        }
                    }
                }
            }
        }
        // Written only after every jar is unpacked, so a failure midway never leaves a stamp for
        // this signature.
        Files.createDirectories(stamp.getParent());
        Files.writeString(stamp, signature);
    }

    static String text(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        // Null when the entry is absent, which main reads as no manifest or no symbols.
        return e == null ? null : new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
    }

    static String attribute(String xml, String name) {
        // The first name="..." anywhere in the text wins, whichever element holds it.
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]+)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static List<Path> paths(String list) {
        // Entries that aren't .aar, such as plain jars on the same class path, are dropped, and an
        // empty argument gives an empty list.
        return Arrays.stream(list.split(File.pathSeparator)).filter(s -> s.endsWith(".aar")).map(Paths::get).collect(Collectors.toList());
    }

    static List<Path> concat(List<Path> a, List<Path> b) {
        List<Path> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    static void copyTree(Path from, Path to) throws IOException {
        // The walk yields each folder before its contents, so target folders exist before files
        // are copied into them; resolving by string lets the two trees be on different file
        // systems.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path out = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(out);
                else Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts every path after its children, so contents are deleted before the
            // folder holding them.
            for (Path f : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
