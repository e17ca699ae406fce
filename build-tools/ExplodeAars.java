/*
 * Each .aar in the input directory is unpacked in name order. Class files from every embedded jar
 * go into one shared classes directory, so a later archive overwrites same-named classes from an
 * earlier one. Each archive's manifest package and resource directory are collected into two
 * property values. unjar is the only helper and does the per-jar copying.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/** Unpacks the AARs in args[0]: classes into args[2], res/ into args[1]/<aar>/res, and writes args[1]/aars.properties. */
public class ExplodeAars {
    public static void main(String[] args) throws IOException {
        Path files = Paths.get(args[0]), exploded = Paths.get(args[1]), classes = Paths.get(args[2]);
        Files.createDirectories(exploded);
        Files.createDirectories(classes);
        StringBuilder resArgs = new StringBuilder(), packages = new StringBuilder();
        // listFiles returns null when the directory is missing or unreadable; the loop then runs
        // over an empty array, and the properties file is still written with empty values.
        File[] aars = files.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting by file name fixes the order of the -S flags and the package list, and which
        // archive wins when class files share a name.
        Arrays.sort(aars == null ? new File[0] : aars);
        for (File aar : aars == null ? new File[0] : aars) {
            // Only a trailing .aar is removed, so "lib.aar" becomes "lib".
            String name = aar.getName().replaceAll("\\.aar$", "");
            Path res = exploded.resolve(name).resolve("res");
            boolean hasRes = false;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // This takes classes.jar and any jar anywhere under libs/.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                    } else if (n.startsWith("res/")) {
                        Path out = exploded.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                        hasRes = true;
                    } else if (n.equals("AndroidManifest.xml")) {
                        String text = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
                        // Each package gets a leading colon, so packages "a.b" and "c.d" give
                        // ":a.b:c.d"; a manifest without a package attribute adds nothing.
                        if (m.find()) packages.append(':').append(m.group(1));
                    }
                }
            }
            // The flag is added only if at least one res/ file was copied; a res/ holding only
            // directory entries adds none.
            if (hasRes) resArgs.append(" -S ").append(res);
        }
        Properties props = new Properties();
        // trim removes the leading space of the first " -S ".
        props.setProperty("aar.res.args", resArgs.toString().trim());
        props.setProperty("aar.packages", packages.toString());
        try (OutputStream out = Files.newOutputStream(exploded.resolve("aars.properties"))) { props.store(out, null); }
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            // Directory entries are skipped because createDirectories below makes the parents of
            // each file.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Copying from the ZipInputStream reads only the current entry's bytes;
            // REPLACE_EXISTING lets later jars overwrite earlier files.
            Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
