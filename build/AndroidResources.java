/*
 * Decides from file times whether the linked resources are stale and, if they are, unpacks each
 * AAR and copies its jars' classes into the class output. It patches each library's res tree so
 * aapt v1 accepts it and adds it as one more -S folder to a single aapt package command. After
 * aapt writes the app's R sources and an R.txt symbol table, each library's own R.txt is matched
 * to that table by type and name. The result is a library R that carries the app's IDs. Order
 * matters: rewriting must finish before aapt runs, and the library Rs need aapt's R.txt.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step run by Maven (exec-maven-plugin) before compiling: unpacks the AAR libraries that
 * maven-dependency-plugin copied to target/aar, puts their classes where javac and the tests see
 * them (target/classes), rewrites the aapt2-only syntax of their resources for Debian's aapt (v1),
 * links the app's and the libraries' resources with aapt into target/resources.ap_, writes the
 * app's R and each library's R, and tells Robolectric where the manifest and resources are.
 * Usage: java build/AndroidResources.java PROJECT_DIR TARGET_DIR
 */
public class AndroidResources {
    /**
     * Namespace URI of android: attributes; extract writes each replacement reference under it and
     * declares it on every extracted root.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Namespace of the inline aapt:attr elements that extract looks for; matched by URI, so
     * whatever prefix is bound to it is found.
     */
    static final String AAPT = "http://schemas.android.com/aapt";
    static Path project, target;

    public static void main(String[] args) throws Exception {
        // Made absolute so the paths handed to aapt and written into the properties file do not
        // depend on the working directory.
        project = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aar"))) {
            // Sorted so the -S folders handed to aapt come in the same order on every run; files
            // not ending in .aar are ignored.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        // The newest file time among the app sources, the AAR files and this script itself; a
        // missing folder counts as 0.
        long newest = Math.max(newest(project.resolve("src/main")), newest(target.resolve("aar")));
        newest = Math.max(newest, Files.getLastModifiedTime(project.resolve("build/AndroidResources.java")).toMillis());
        // Skips the work only when the resource package is newer than all of those and a known AAR
        // class is already in target/classes, so a cleaned classes folder still triggers
        // unpacking.
        if (Files.exists(apk) && Files.getLastModifiedTime(apk).toMillis() > newest
                && Files.exists(target.resolve("classes/androidx/appcompat/app/AppCompatActivity.class"))) {
            System.out.println("android resources are up to date");
            return;
        }

        Path unpacked = target.resolve("aar-unpacked");
        Path classes = target.resolve("classes");
        Files.createDirectories(classes);
        // -m writes R.java into package folders under -J, --auto-add-overlay lets library folders
        // add resources the app lacks, and -I supplies the framework resources; the app's res
        // comes first and each library is appended as another -S.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-crunch", "-M", manifest.toString(), "-I", target.resolve("link/android-link.jar").toString(),
                "-S", project.resolve("src/main/res").toString()));
        // Library package to its R.txt; the TreeMap writes the Rs in package order, and a second
        // AAR with the same package replaces the first.
        Map<String, Path> libraryRs = new TreeMap<>();
        for (Path aar : aars) {
            // For example foo.aar unpacks into aar-unpacked/foo.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            // Emptied first so files from an earlier unpack, including ones extractInlineResources
            // created, do not linger beside the fresh copy.
            deleteTree(dir);
            unzip(aar, dir);
            // classes.jar and any jars under libs/ are unpacked straight into target/classes; a
            // later jar overwrites a class of the same name.
            unzipClasses(dir.resolve("classes.jar"), classes);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs))
                try (Stream<Path> s = Files.list(libs)) {
                    for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList()))
                        unzipClasses(jar, classes);
                }
            Path res = dir.resolve("res");
            // An empty res folder, where newest returns 0, is not passed to aapt.
            if (Files.isDirectory(res) && newest(res) > 0) {
                // Patched in place on the freshly unpacked copy, before aapt reads it.
                rewriteResources(res);
                command.add("-S");
                command.add(res.toString());
            }
            Path rtxt = dir.resolve("R.txt");
            // A missing or empty R.txt gives no library R.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0)
                libraryRs.put(packageOf(dir.resolve("AndroidManifest.xml")), rtxt);
        }
        Path rSources = target.resolve("generated-sources/r");
        // Cleared each run so the R of a library that is no longer linked does not stay among the
        // generated sources.
        deleteTree(rSources);
        Files.createDirectories(rSources);
        Path symbols = target.resolve("r");
        Files.createDirectories(symbols);
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            command.add("-A");
            command.add(assets.toString());
        }
        // --output-text-symbols makes aapt write R.txt into target/r for readSymbols below; -F
        // writes the package whose time the up-to-date check compares.
        command.addAll(List.of("-J", rSources.toString(), "--output-text-symbols", symbols.toString(),
                "-F", apk.toString()));
        // inheritIO shows aapt's messages in the build output; a non-zero exit stops the build
        // before any library R or test config is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0)
            throw new IllegalStateException("aapt failed");

        String appPackage = packageOf(manifest);
        Map<String, String> values = readSymbols(symbols.resolve("R.txt"));
        for (Map.Entry<String, Path> lib : libraryRs.entrySet()) {
            // The app's R already comes from aapt's -J output, and a library with the app's
            // package would write its R.java to the same path over it.
            if (lib.getKey().equals(appPackage))
                continue;
            writeLibraryR(lib.getKey(), lib.getValue(), values, rSources);
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Written under test-classes so it lands on the test classpath; the manifest named here is
        // the app's own source manifest.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n");
    }

    /**
     * Latest modification time in milliseconds of any regular file under dir, 0 for a missing or
     * file-less dir; directory times are not counted.
     */
    static long newest(Path dir) throws IOException {
        if (!Files.exists(dir))
            return 0;
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir))
            return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, because Files.delete refuses a
            // non-empty directory.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                Files.delete(p);
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // normalize plus the startsWith check skip any entry whose name, such as ../x,
                // would resolve outside dir.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir))
                    continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parents are created here because an archive may list a file without, or
                    // before, its directory entry.
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void unzipClasses(Path jar, Path classes) throws IOException {
        if (!Files.exists(jar))
            return;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Jar manifests and signature files under META-INF are not copied into the class
                // output.
                if (e.isDirectory() || e.getName().startsWith("META-INF/"))
                    continue;
                Path out = classes.resolve(e.getName()).normalize();
                if (!out.startsWith(classes))
                    continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String packageOf(Path manifest) throws IOException {
        // The first package="..." anywhere in the text is taken, found by regex rather than an XML
        // parser; a manifest without one stops the build.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find())
            throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    /** Rewrites what aapt v1 rejects in a library's res folder (aapt2 syntax). */
    static void rewriteResources(Path res) throws Exception {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            // Both passes below use this list, so files created later by extractInlineResources
            // are not revisited.
            files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // <macro name="x">value</macro>: inline every @macro/x.
        Map<String, String> macros = new HashMap<>();
        // The leading \s* lets removing a definition also take the line break and indent before
        // it.
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : files) {
            // All macros are collected from values folders before any reference is replaced, so a
            // reference can use a macro defined in any file.
            if (!isValues(f))
                continue;
            String text = Files.readString(f);
            Matcher m = macro.matcher(text);
            boolean found = false;
            while (m.find()) {
                // A later definition of the same name replaces an earlier one.
                macros.put(m.group(1), m.group(2).trim());
                found = true;
            }
            // replaceAll resets the matcher and strips every definition from the file.
            if (found)
                Files.writeString(f, m.replaceAll(""));
        }
        Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path f : files) {
            String text = Files.readString(f);
            String out = text;
            if (isValues(f)) {
                // Both forms, <id name="a"/> and an empty <id name="a"></id>, become <item
                // type="id" name="a"/>.
                out = out.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                out = out.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // A percentage dimen, e.g. <dimen name="w">50%</dimen>, becomes a fraction item
                // with the same name and value.
                out = out.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>",
                        "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                out = fixStyleables(out);
            } else {
                // Outside values, every "@id/ reference becomes "@+id/, so aapt creates the id if
                // no file defines it.
                out = out.replace("\"@id/", "\"@+id/");
            }
            // Up to five passes let a macro whose value names another macro resolve to that depth;
            // an unknown name such as @macro/x with no x stays as written and the loop runs all
            // five passes.
            for (int i = 0; i < 5 && out.contains("@macro/"); i++) {
                Matcher m = macroRef.matcher(out);
                StringBuilder sb = new StringBuilder();
                while (m.find())
                    m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                out = sb.toString();
            }
            // Written back only when the text changed, so untouched files keep their times.
            if (!out.equals(text))
                Files.writeString(f, out);
            // Runs after the text is saved, because extractInlineResources parses the file from
            // disk.
            if (!isValues(f) && out.contains("aapt:attr"))
                extractInlineResources(f);
        }
    }

    static boolean isValues(Path f) {
        // Judged by the parent folder's name, so values-v21 or values-en count too.
        return f.getParent().getFileName().toString().startsWith("values");
    }

    /** Drops a repeated <attr> inside one declare-styleable and format= on android: attrs there. */
    static String fixStyleables(String text) {
        // (?s) lets . cross lines, and the lazy .*? ends each block at its own closing tag.
        Pattern styleable = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>");
        // An attr is self-closing or runs to its first </attr>; its leading whitespace is part of
        // the match, so a dropped one leaves no blank line.
        Pattern attr = Pattern.compile("(?s)\\s*<attr\\b[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)");
        Matcher m = styleable.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // seen is per block, so the same attr in two styleables is kept in both.
            Set<String> seen = new HashSet<>();
            Matcher a = attr.matcher(m.group());
            StringBuilder block = new StringBuilder();
            while (a.find()) {
                String replacement = a.group();
                // A repeated name is replaced by nothing: names a, b, a keep the first two; a kept
                // android: attr loses its format.
                if (!seen.add(a.group(1)))
                    replacement = "";
                else if (a.group(1).startsWith("android:"))
                    replacement = replacement.replaceAll("\\s+format=\"[^\"]*\"", "");
                a.appendReplacement(block, Matcher.quoteReplacement(replacement));
            }
            a.appendTail(block);
            // Text outside the styleable blocks passes through unchanged.
            m.appendReplacement(sb, Matcher.quoteReplacement(block.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Moves each inline <aapt:attr> resource to a file of its own and refers to it by name. */
    static void extractInlineResources(Path file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Namespace awareness lets extract match elements by namespace URI and local name.
        Document doc = factory.newDocumentBuilder().parse(file.toFile());
        String base = file.getFileName().toString().replaceAll("\\.xml$", "");
        // A one-element array so all recursive calls share and advance one counter, naming files
        // base_aapt_0, base_aapt_1 and on within one source file.
        int[] counter = {0};
        // file.getParent().getParent() is the res folder, so extracted files go to res/<type>/
        // beside the file's own folder.
        extract(doc.getDocumentElement(), file.getParent().getParent(), base, counter);
        // Saves the source without the inline elements and with the new references.
        write(doc, file);
    }

    static void extract(Element element, Path res, String base, int[] counter) throws Exception {
        // next is read first because removeChild detaches child, whose sibling link would then be
        // lost.
        for (Node child = element.getFirstChild(); child != null; ) {
            Node next = child.getNextSibling();
            if (child instanceof Element) {
                Element e = (Element) child;
                // Children are handled first, so a nested inline resource is extracted before its
                // enclosing one is copied out.
                extract(e, res, base, counter);
                if (AAPT.equals(e.getNamespaceURI()) && "attr".equals(e.getLocalName())) {
                    String attr = e.getAttribute("name");
                    // The last element child is taken as the resource; text and comments around it
                    // are ignored.
                    Element content = null;
                    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                        if (n instanceof Element)
                            content = (Element) n;
                    // Type from the end of the attribute name, e.g. android:fillColor gives color;
                    // any other name, e.g. android:drawable, gives drawable.
                    String type = attr.endsWith("animation") ? "animator"
                            : attr.endsWith("interpolator") ? "interpolator"
                            : attr.endsWith("Color") ? "color" : "drawable";
                    String name = base + "_aapt_" + (counter[0]++);
                    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                    Element root = (Element) doc.importNode(content, true);
                    // Declared explicitly so the new file binds the android prefix that its copied
                    // attributes use.
                    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", ANDROID);
                    doc.appendChild(root);
                    Path dir = res.resolve(type);
                    Files.createDirectories(dir);
                    write(doc, dir.resolve(name + ".xml"));
                    // The parent gets the attribute the aapt:attr named, e.g.
                    // android:drawable="@drawable/icon_aapt_0".
                    element.setAttributeNS(ANDROID, attr, "@" + type + "/" + name);
                    element.removeChild(e);
                }
            }
            child = next;
        }
    }

    static void write(Document doc, Path file) throws Exception {
        var transformer = TransformerFactory.newInstance().newTransformer();
        // Sets both the declared encoding and the bytes written.
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        try (OutputStream out = Files.newOutputStream(file)) {
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        }
    }

    /** type/name to value, from an R.txt ("int type name value" or "int[] styleable name { ... }"). */
    static Map<String, String> readSymbols(Path rtxt) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            // Split into at most four parts, so a styleable's { ... } list stays whole as the
            // value; lines with fewer parts are skipped.
            String[] parts = line.split(" ", 4);
            if (parts.length == 4)
                values.put(parts[1] + "/" + parts[2], parts[3]);
        }
        return values;
    }

    /** A library's R with its own names and the app's values, as the library's bytecode reads it. */
    static void writeLibraryR(String pkg, Path rtxt, Map<String, String> values, Path out) throws IOException {
        // The TreeMap sorts the nested classes by type name.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] parts = line.split(" ", 4);
            if (parts.length != 4)
                continue;
            // A library symbol absent from the app's table is left out rather than given the
            // library's own number.
            String value = values.get(parts[1] + "/" + parts[2]);
            if (value == null)
                continue;
            StringBuilder sb = types.computeIfAbsent(parts[1], k -> new StringBuilder());
            // int[] lines are styleables, whose value text is already a { ... } initializer.
            if (parts[0].equals("int[]"))
                sb.append("    public static final int[] ").append(parts[2]).append(" = ").append(value).append(";\n");
            else
                sb.append("    public static final int ").append(parts[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            java.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        java.append("}\n");
        // Placed by package under generated-sources/r, e.g. androidx.appcompat gives
        // androidx/appcompat/R.java.
        Path file = out.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, java.toString());
    }
}
