// Build step (exec-maven-plugin): java AarPrep.java <main-aars.txt> <all-aars.txt>
// Copies the classes of the AARs Maven resolved into target/classes (test-only ones into
// target/test-classes) and runs Debian's aapt over the app's res and theirs, making
// target/aar/resources.apk for Robolectric and the R classes in target/generated-sources/aapt.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarPrep {
    /**
     * Holds resources.apk and, under res/, one folder of sanitized resources for each main AAR,
     * named after the AAR's file.
     */
    static final Path WORK = Path.of("target/aar");
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Each pattern captures an android: attribute name in group 1: a declared attr, a style item
     * (self-closing or with a body, which may span lines), and an attribute set on an element.
     */
    static final Pattern[] ANDROID_ATTR = {
        Pattern.compile("\\s*<attr\\s+name=\"android:(\\w+)\"\\s*/>"),
        Pattern.compile("\\s*<item\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL),
        Pattern.compile("\\s+android:(\\w+)\\s*=\\s*\"[^\"]*\"")};
    /**
     * Names of the attributes the framework APK defines. main fills it before any AAR is unpacked,
     * and sanitize keeps only these, so that order is required.
     */
    static Set<String> known = new HashSet<>();

    public static void main(String[] args) throws Exception {
        List<String> main = list(args[0]), testOnly = list(args[1]);
        // Taking the main AARs out of the full list leaves those only tests need; for example, all
        // a:b:c minus main a:b leaves c.
        testOnly.removeAll(main);
        Process dump = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).start();
        // Each attribute in aapt's resource dump shows as android:attr/name:, and group 1 takes
        // the name.
        Matcher m = Pattern.compile("android:attr/(\\w+):").matcher(new String(dump.getInputStream().readAllBytes()));
        while (m.find()) known.add(m.group(1));
        Path gen = Files.createDirectories(Path.of("target/generated-sources/aapt"));
        // The app's manifest and res come first, and unpack appends one -S for each AAR with
        // resources. -J writes the R sources, with -m creating their package folders, and
        // --auto-add-overlay lets those folders add resources the app's res lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res",
            "-F", WORK.resolve("resources.apk").toString(), "-J", gen.toString()));
        List<String> packages = new ArrayList<>();
        for (String aar : main) unpack(aar, Path.of("target/classes"), cmd, packages);
        for (String aar : testOnly) unpack(aar, Path.of("target/test-classes"), null, null);
        // aapt then also writes an R class in each library package that had a non-empty R.txt,
        // with the packages joined by colons.
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        // aapt's exit status becomes this program's, so a failed link fails the build.
        System.exit(new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    static List<String> list(String file) throws IOException {
        String s = Files.readString(Path.of(file)).trim();
        // An empty file gives an empty list, since splitting an empty string would give one empty
        // path. The copy is mutable because main removes from it.
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(s.split(File.pathSeparator)));
    }

    /** Copies an AAR's jars into classes; with cmd, also its res (for aapt) and its package (for R). */
    static void unpack(String aar, Path classes, List<String> cmd, List<String> packages) throws IOException {
        // The folder for each AAR keeps two AARs' resources with the same name apart.
        Path res = WORK.resolve("res").resolve(Path.of(aar).getFileName().toString());
        boolean hasRes = false, hasR = false;
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                // Jars are unpacked for every AAR; the rest of the loop runs only for main AARs,
                // which are the only ones given a cmd.
                if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) unjar(zip.getInputStream(e), classes);
                if (cmd == null) continue;
                // An empty or absent R.txt leaves hasR false, so no R class is asked for that
                // package.
                if (name.equals("R.txt")) hasR = e.getSize() > 0;
                if (name.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text(zip, e));
                    if (m.find()) pkg = m.group(1);
                }
                if (name.startsWith("res/")) {
                    // Strips the leading res/ so the entry keeps its relative path;
                    // res/values/values.xml becomes values/values.xml inside this AAR's folder.
                    Path out = res.resolve(name.substring(4));
                    Files.createDirectories(out.getParent());
                    if (name.endsWith(".xml")) Files.writeString(out, sanitize(text(zip, e)));
                    else Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                    hasRes = true;
                }
            }
        }
        if (hasRes) cmd.addAll(List.of("-S", res.toString()));
        // Both a non-empty R.txt and a manifest package are needed before the package gets an R
        // class.
        if (hasR && pkg != null) packages.add(pkg);
    }

    static String text(ZipFile zip, ZipEntry e) throws IOException {
        return new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
    }

    static void unjar(InputStream jar, Path dest) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // Skips folders, the jar manifest and module descriptors. A later entry with the same
            // path overwrites the earlier file, so a class from a later jar wins.
            if (e.isDirectory() || e.getName().matches("META-INF/MANIFEST.MF|.*module-info.class")) continue;
            Path out = dest.resolve(e.getName()).normalize();
            Files.createDirectories(out.getParent());
            // Files.copy reads only up to the end of the current entry of the ZipInputStream.
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Drops android: attributes that the framework aapt links against lacks; aapt v1 has no <id/>. */
    static String sanitize(String xml) {
        for (Pattern p : ANDROID_ATTR) {
            Matcher m = p.matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, known.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
            // Each pattern runs over the result of the one before.
            xml = m.appendTail(sb).toString();
        }
        // Rewrites <id name="x"/> as <item name="x" type="id"/>.
        return xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
    }
}
