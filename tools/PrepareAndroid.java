/*
 * Prepares, in one fixed pass run by main, what a JVM test run of the Android app needs from the
 * AARs under TARGETDIR/aar. The pass checks a stamp, unpacks jars and library resources, patches
 * those resources for aapt 1, merges manifests, and runs aapt to build the resource APK and R.txt.
 * It then turns R.txt into R classes, compiles them, and writes Robolectric's config and the
 * stamp. The helpers share only the frameworkAttrs set, which fixForAapt1 fills on first use and
 * then reuses.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The Android part of the Maven build, which Gradle would otherwise do: unpacks the classes of the
 * AARs that Maven copied to target/aar (test-only ones into test-classes), merges the manifests,
 * builds the resource APK with Debian's aapt from the app's and the libraries' resources, and writes
 * and compiles the R class of the app and of every library. Last, it tells Robolectric where the
 * manifest and the resource APK are.
 *
 * Usage: java tools/PrepareAndroid.java BASEDIR TARGETDIR FRAMEWORK_RES_APK
 */
public class PrepareAndroid {
    /**
     * Used in three places: as the package of the app's own R class, as the value that replaces
     * ${applicationId} in merged manifest attributes, and as Robolectric's custom package.
     */
    static final String APP_PACKAGE = "com.belverio.tv";
    /**
     * Namespace of android:name, read by nameOf; it only works because parse makes the DOM
     * namespace aware.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /** android:lStar, which API 29's framework-res lacks but androidx.core's ColorStateListItem reads. */
    static final int L_STAR = 0x01010647;

    /**
     * Steps depend on earlier ones: aapt reads the merged manifest and the patched library
     * resources, and rClassBody reads the R.txt that aapt writes. Any failure throws, so the
     * stamp, written last, is only present after a complete run.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), target = Path.of(args[1]), framework = Path.of(args[2]);
        Path work = target.resolve("android");
        // Throws if aar/main is missing. Any file in aar/all whose name is absent here counts as a
        // test-only AAR.
        Set<String> mainAars = names(target.resolve("aar/main"));
        List<Path> aars = Files.list(target.resolve("aar/all")).filter(p -> p.toString().endsWith(".aar")).sorted().toList();

        Path stamp = work.resolve("stamp");
        // The key is each AAR name with its size, plus the newest modification time found in the
        // app manifest, res and assets. Adding, removing or resizing an AAR, or touching an app
        // resource, forces a full rerun.
        String key = aars.stream().map(p -> p.getFileName() + ":" + p.toFile().length()).collect(Collectors.joining(","))
            + "|" + lastModified(base.resolve("src/main/AndroidManifest.xml"), base.resolve("src/main/res"), base.resolve("src/main/assets"));
        // The R.class check also forces a rerun when target/classes was cleaned but the android
        // folder survived.
        if (Files.exists(stamp) && Files.readString(stamp).equals(key) && Files.exists(target.resolve("classes/" + APP_PACKAGE.replace('.', '/') + "/R.class"))) {
            System.out.println("PrepareAndroid: up to date");
            return;
        }
        // Wiping the folder removes resources unpacked from AARs that are no longer listed, since
        // aapt is given every folder under it. It also removes the stamp.
        deleteTree(work);
        Path libRes = work.resolve("res");
        List<Path> mainResDirs = new ArrayList<>();
        List<Document> mainManifests = new ArrayList<>(), testManifests = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            boolean main = mainAars.contains(aar.getFileName().toString());
            // Test-only AARs put their classes in test-classes, so those classes are only on the
            // test classpath.
            Path classes = target.resolve(main ? "classes" : "test-classes");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // All jars unpack into one folder; a class found in more than one AAR ends up
                    // as the copy from the AAR that comes last in sorted order.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                    } else if (main && n.startsWith("res/")) {
                        copy(zip.getInputStream(e), libRes.resolve(name).resolve(n));
                    } else if (n.equals("AndroidManifest.xml")) {
                        Document doc = parse(zip.getInputStream(e).readAllBytes());
                        // The TreeSet removes duplicate packages and sorts them, so each package
                        // gets one R class.
                        packages.add(doc.getDocumentElement().getAttribute("package"));
                        (main ? mainManifests : testManifests).add(doc);
                    }
                }
            }
            if (main && Files.isDirectory(libRes.resolve(name).resolve("res"))) mainResDirs.add(libRes.resolve(name).resolve("res"));
        }
        // Runs before aapt, because aapt 1 would reject the newer attributes these library
        // resources use.
        mainResDirs.forEach(PrepareAndroid::fixForAapt1);

        // Manifests: the app's with the libraries' components and permissions; Robolectric's copy
        // also takes the test libraries' (ComponentActivity for compose tests).
        Path appManifest = base.resolve("src/main/AndroidManifest.xml");
        // aapt and the resource APK use the first manifest; Robolectric uses the second, which
        // also holds the test libraries' components.
        Path merged = work.resolve("AndroidManifest.xml"), testMerged = work.resolve("AndroidManifest-test.xml");
        // The same DOM is reused. Writing merged before the test manifests are added keeps test
        // components out of the APK manifest, while testMerged holds both sets.
        Document doc = parse(Files.readAllBytes(appManifest));
        mainManifests.forEach(lib -> mergeInto(doc, lib));
        write(doc, merged);
        testManifests.forEach(lib -> mergeInto(doc, lib));
        write(doc, testMerged);

        // The resource APK and R.txt.
        Path ap = work.resolve("resources.ap_"), symbols = work.resolve("symbols");
        // aapt writes R.java through -J and R.txt through --output-text-symbols into this folder;
        // only R.txt is read afterwards.
        Files.createDirectories(symbols);
        // --auto-add-overlay lets a later -S folder add resources the earlier ones lack, instead
        // of failing. -I links against the framework APK given as the third argument.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
            "-M", merged.toString(), "-I", framework.toString(), "-F", ap.toString(),
            "-J", symbols.toString(), "--output-text-symbols", symbols.toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        // The app's res comes before the library folders, so with aapt's left-to-right precedence
        // its resources win over same-named library ones.
        if (Files.isDirectory(base.resolve("src/main/res"))) cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        for (Path r : mainResDirs) cmd.addAll(List.of("-S", r.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's messages to the build log; any nonzero exit stops the build
        // before R classes are written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // An R class per package, each with every symbol of the merged table.
        Path rSources = work.resolve("r-src");
        // One body serves every package. Library code reads its non-final R fields at run time, so
        // each library's R must hold the ids of the merged APK.
        String table = rClassBody(Files.readAllLines(symbols.resolve("R.txt")));
        // Added after the loop so the app gets an R class even if no AAR shares its package.
        packages.add(APP_PACKAGE);
        List<File> sources = new ArrayList<>();
        for (String pkg : packages) {
            Path f = rSources.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, "package " + pkg + ";\n\npublic final class R {\n" + table + "}\n");
            sources.add(f.toFile());
        }
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", target.resolve("classes").toString()));
        sources.forEach(s -> javac.add(s.toString()));
        // Passing null streams makes javac use System.in, out and err; zero means success.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(String[]::new)) != 0)
            throw new IllegalStateException("javac of R classes failed");

        // Robolectric looks for this resource on the test classpath to find the manifest, the
        // resource APK and the package of R.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + testMerged.toAbsolutePath() + "\n"
            + "android_resource_apk=" + ap.toAbsolutePath() + "\n"
            + "android_custom_package=" + APP_PACKAGE + "\n");
        Files.writeString(stamp, key);
        System.out.println("PrepareAndroid: " + aars.size() + " AARs, " + packages.size() + " R classes");
    }

    /**
     * Returns bare file names, matched against aar.getFileName() in main; throws if the folder
     * does not exist.
     */
    static Set<String> names(Path dir) throws IOException {
        try (var s = Files.list(dir)) { return s.map(p -> p.getFileName().toString()).collect(Collectors.toSet()); }
    }

    /**
     * Folders are included in the walk, so deleting a file also counts through its folder's time.
     * Missing paths are skipped, and 0 results when none exist.
     */
    static long lastModified(Path... paths) throws IOException {
        long max = 0;
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (var s = Files.walk(p)) { max = Math.max(max, s.mapToLong(f -> f.toFile().lastModified()).max().orElse(0)); }
        }
        return max;
    }

    /**
     * Skips the jar manifest and signature files, which describe only their own jar and would
     * clash when many jars share one output folder. The caller closes the stream.
     */
    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
            // Files.copy stops at the end of the current entry, since ZipInputStream reports end
            // of stream there.
            copy(zin, dir.resolve(n));
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        // REPLACE_EXISTING lets a later file at the same path overwrite an earlier one and lets
        // reruns overwrite old output.
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * aapt 1 reads the API 29 framework and aapt's own forms only: attributes and style items of
     * newer android: attributes go, and aapt 2's short id form is written out in full.
     */
    static void fixForAapt1(Path res) {
        // All XML files in the folder, values and layouts alike, are checked against one cached
        // set.
        Set<String> known = frameworkAttrs();
        try (var files = Files.walk(res)) {
            for (Path f : files.filter(x -> x.toString().endsWith(".xml")).toList()) {
                String s = Files.readString(f), t = s;
                // Turns <id name="x"/> into <item type="id" name="x"/>.
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                Matcher m = Pattern.compile("android:(\\w+)").matcher(t);
                Set<String> unknown = new HashSet<>();
                while (m.find()) if (!known.contains(m.group(1))) unknown.add(m.group(1));
                for (String a : unknown) {
                    // For an unknown name, say lStar, three things are removed: a declaration
                    // <attr name="android:lStar"/>, a style item <item
                    // name="android:lStar">…</item> spanning lines, and an android:lStar="…"
                    // attribute with the whitespace before it.
                    t = t.replaceAll("<attr name=\"android:" + a + "\"\\s*/>", "")
                        .replaceAll("(?s)<item name=\"android:" + a + "\">.*?</item>", "")
                        .replaceAll("\\s+android:" + a + "=\"[^\"]*\"", "");
                }
                // Files are rewritten only when something changed.
                if (!t.equals(s)) Files.writeString(f, t);
            }
        } catch (IOException e) {
            // Wrapped because this method is passed as a method reference to forEach, which allows
            // no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Null until first use, then reused for the rest of the run.
     */
    static Set<String> frameworkAttrs;

    /** The android: attribute names that API 29's framework declares, read with aapt. */
    static Set<String> frameworkAttrs() {
        if (frameworkAttrs != null) return frameworkAttrs;
        try {
            // Merges stderr into stdout so that reading one stream cannot block on the other; the
            // exit code is not checked.
            Process p = new ProcessBuilder("aapt", "dump", "resources", "/usr/share/android-framework-res/framework-res.apk")
                .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            Set<String> names = new HashSet<>();
            // Matches only spec lines of ids beginning 0x0101 that are named android:attr/, and
            // keeps the attribute name.
            Matcher m = Pattern.compile("spec resource 0x0101\\w{4} android:attr/(\\w+)").matcher(out);
            while (m.find()) names.add(m.group(1));
            // Namespaced names that are no attributes (android:id/..., android:color/... in values).
            names.addAll(List.of("id", "color", "drawable", "string", "style", "dimen", "layout", "anim", "integer", "attr"));
            return frameworkAttrs = names;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Namespace awareness lets nameOf read android:name with getAttributeNS and lets clean spot
     * tools attributes by namespace URI.
     */
    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** Adds a library's permissions and application components to [app], once per name. */
    static void mergeInto(Document app, Document lib) {
        Element root = app.getDocumentElement();
        // Assumes the app manifest has an application element; every library component is appended
        // to the first one.
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Set<String> have = new HashSet<>();
        // Keys already present in the app count as taken, so an app's own declaration wins over
        // any library's, and the first library to declare a name wins over later ones.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) have.add(nameOf(n));
        for (Node n = application.getFirstChild(); n != null; n = n.getNextSibling()) have.add(nameOf(n));
        Element libRoot = lib.getDocumentElement();
        for (Node n = libRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Permissions go before application so they stay at manifest level; have.add returns
            // false for a duplicate such as a second INTERNET permission, which is then skipped.
            if (n.getNodeName().equals("uses-permission") && have.add(nameOf(n))) root.insertBefore(imported(app, n), application);
            if (n.getNodeName().equals("application")) {
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
                    if (c instanceof Element && have.add(nameOf(c))) application.appendChild(imported(app, c));
            }
        }
    }

    static String nameOf(Node n) {
        // The tag is part of the key, so an activity and a service with the same name are both
        // kept; non-elements map to "".
        return n instanceof Element e ? e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name") : "";
    }

    /** A copy of [n] for [doc], without tools: attributes and with the application id filled in. */
    static Node imported(Document doc, Node n) {
        // A deep copy, because a node owned by the library document cannot be inserted into the
        // app document.
        Node copy = doc.importNode(n, true);
        clean(copy);
        return copy;
    }

    static void clean(Node n) {
        if (!(n instanceof Element e)) return;
        NamedNodeMap attrs = e.getAttributes();
        // Walks backwards because removing an attribute shrinks the map and shifts every later
        // index.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Node a = attrs.item(i);
            // The xmlns:tools declaration lives in the xmlns namespace, not the tools one, so it
            // is matched by name.
            if ("http://schemas.android.com/tools".equals(a.getNamespaceURI()) || a.getNodeName().startsWith("xmlns:tools")) e.removeAttributeNode((org.w3c.dom.Attr) a);
            else a.setNodeValue(a.getNodeValue().replace("${applicationId}", APP_PACKAGE));
        }
        // Recurses so that nested elements such as intent-filter or meta-data are cleaned too.
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) clean(c);
    }

    static void write(Document doc, Path to) throws Exception {
        var t = TransformerFactory.newInstance().newTransformer();
        // Indents the output for reading; the transformer otherwise copies the DOM unchanged.
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        Files.createDirectories(to.getParent());
        t.transform(new DOMSource(doc), new StreamResult(to.toFile()));
    }

    /**
     * The inner classes of R from aapt's R.txt. ColorStateListItem gets android:lStar back, sorted
     * in by id as a build against a newer framework has it, so androidx.core finds its index.
     */
    static String rClassBody(List<String> lines) {
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        Map<String, int[]> arrays = new LinkedHashMap<>();
        Map<String, List<String>> children = new LinkedHashMap<>();
        // Matches lines like int[] styleable Foo { 0x7f010001, 0x7f010002 }; an empty brace pair
        // gives an empty array.
        Pattern array = Pattern.compile("int\\[\\] styleable (\\w+) \\{ ?(.*?) ?\\}");
        Pattern field = Pattern.compile("int (\\w+) (\\w+) (\\S+)");
        for (String line : lines) {
            Matcher a = array.matcher(line), f = field.matcher(line);
            if (a.matches()) {
                arrays.put(a.group(1), a.group(2).isBlank() ? new int[0]
                    : Arrays.stream(a.group(2).split(",\\s*")).mapToInt(x -> Integer.decode(x.trim())).toArray());
            } else if (f.matches() && f.group(1).equals("styleable")) {
                children.computeIfAbsent("styleable", k -> new ArrayList<>()).add(f.group(2) + "=" + f.group(3));
            } else if (f.matches()) {
                // Every other type becomes one field line in its own inner class, in R.txt order.
                types.computeIfAbsent(f.group(1), k -> new StringBuilder())
                    .append("    public static int ").append(f.group(2)).append(" = ").append(f.group(3)).append(";\n");
            }
        }
        Map<String, Integer> index = new LinkedHashMap<>();
        for (String c : children.getOrDefault("styleable", List.of())) index.put(c.substring(0, c.indexOf('=')), Integer.decode(c.substring(c.indexOf('=') + 1)));
        int[] csl = arrays.get("ColorStateListItem");
        if (csl != null && !index.containsKey("ColorStateListItem_android_lStar")) {
            Map<String, Integer> ids = new LinkedHashMap<>();
            // Maps each existing index name to the attribute id at its position. Example: ids A <
            // B < L_STAR < C at indexes 0, 1, 2. After adding L_STAR and sorting, lStar gets index
            // 2 and the attribute with id C moves from 2 to 3.
            index.forEach((k, v) -> { if (k.startsWith("ColorStateListItem_")) ids.put(k, csl[v]); });
            ids.put("ColorStateListItem_android_lStar", L_STAR);
            // Sorting works because framework ids, starting at 0x01, are below app ids, and
            // Arrays.binarySearch needs a sorted array of distinct ids.
            int[] sorted = ids.values().stream().mapToInt(Integer::intValue).sorted().toArray();
            arrays.put("ColorStateListItem", sorted);
            ids.forEach((k, v) -> index.put(k, Arrays.binarySearch(sorted, v)));
        }
        StringBuilder out = new StringBuilder();
        // Fields are non-final, so nothing compiled against them inlines the values.
        types.forEach((type, body) -> out.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
        // The styleable class is always written, even when R.txt has no styleables.
        out.append("  public static final class styleable {\n");
        arrays.forEach((name, ids) -> out.append("    public static int[] ").append(name).append(" = { ")
            .append(Arrays.stream(ids).mapToObj(i -> String.format("0x%08x", i)).collect(Collectors.joining(", "))).append(" };\n"));
        index.forEach((name, i) -> out.append("    public static int ").append(name).append(" = ").append(i).append(";\n"));
        return out.append("  }\n").toString();
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order puts each child path before its parent, so folders are empty when deleted;
        // the result of each delete is ignored.
        try (var s = Files.walk(p)) { s.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
    }
}
