/*
 * Merges the class jars of each .aar in the aars folder, taken in name order, into the classes
 * folder. It also extracts each archive's res folder, manifest and R.txt under target/aar. While
 * looping, main extends one aapt argument list with each res folder and adds to a sorted set the
 * package of each archive that has symbols, then runs that single aapt call. aapt's exit status
 * becomes the program's, so a failed link fails the build.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step that stands in for the Android Gradle plugin: puts each AAR's classes (target/aars, copied there by
 * Maven) into target/classes and links the app's and the AARs' resources with Debian's aapt into the R classes and
 * target/resources.ap_. Arguments: the build directory and the folder for the generated R sources.
 */
public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path rDir = Paths.get(args[1]);
        Path classes = target.resolve("classes");
        Path unpacked = target.resolve("aar");
        Files.createDirectories(classes);
        Files.createDirectories(rDir);

        // The app's src/main/res comes before every archive's -S folder, so aapt prefers its
        // values; --auto-add-overlay lets the later folders add names the app lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", "src/main/res"));
        // Sorted and deduplicated, so the --extra-packages value reads the same on every run.
        Set<String> packages = new TreeSet<>(List.of("com.selvotro.selvotro_ext", "com.selvotro.google"));

        List<Path> aars;
        try (Stream<Path> files = Files.list(target.resolve("aars"))) {
            // Name order decides which archive's class files win when names clash, since later
            // copies replace earlier ones.
            aars = files.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString();
            Path dir = unpacked.resolve(name.substring(0, name.length() - 4));
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : zip.stream().toList()) {
                    String entryName = entry.getName();
                    if (entry.isDirectory())
                        continue;
                    // libs/a.jar matches, libs/x/a.jar does not.
                    if (entryName.equals("classes.jar") || entryName.matches("libs/[^/]+\\.jar")) {
                        unpackJar(zip.getInputStream(entry), classes);
                    } else if (entryName.startsWith("res/") || entryName.equals("AndroidManifest.xml") || entryName.equals("R.txt")) {
                        Path out = dir.resolve(entryName);
                        Files.createDirectories(out.getParent());
                        Files.copy(zip.getInputStream(entry), out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                rewriteAapt2Ids(res);
                aapt.add("-S");
                aapt.add(res.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // An archive with a missing or empty R.txt adds no package; otherwise its manifest
            // must exist, or readString throws.
            if (Files.isRegularFile(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find())
                    packages.add(m.group(1));
            }
        }

        // The packages are joined with colons, e.g. "com.a:com.b", so aapt also writes R sources
        // for each of those packages under -J.
        aapt.addAll(List.of("-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        System.exit(process.waitFor());
    }

    private static void unpackJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            String name = entry.getName();
            if (entry.isDirectory() || name.startsWith("META-INF/") || name.endsWith("module-info.class"))
                continue;
            Path out = classes.resolve(name);
            Files.createDirectories(out.getParent());
            // Copies just the current entry, since the ZipInputStream ends its data at each
            // entry's end.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // lifecycle and savedstate declare ids in aapt2's short form, which aapt v1 rejects.
    private static void rewriteAapt2Ids(Path res) throws IOException {
        List<Path> values;
        try (Stream<Path> files = Files.walk(res)) {
            // Picks .xml files in folders named values or values-*, e.g.
            // res/values-v21/styles.xml.
            values = files.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).toList();
        }
        for (Path file : values) {
            String xml = Files.readString(file);
            // For example <id name="a" /> becomes <item type="id" name="a"/>.
            String fixed = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            if (!fixed.equals(xml))
                Files.writeString(file, fixed);
        }
    }
}
