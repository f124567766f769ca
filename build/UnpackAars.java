/*
 * Runs unpack for the main AARs with a res target, then for the test AARs with res null so their
 * resources are skipped. unpack reads each AAR as a zip, streams its embedded jars through unzip
 * into one classes tree, and copies res entries out one at a time. Every write goes through copy,
 * which makes parent folders and overwrites, so a rerun replaces earlier output.
 */
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build step: unpacks the Android libraries served as AARs. The classes of each AAR under
 * aars/main go to target/classes, those under aars/test to target/test-classes, and each
 * AAR's res folder to aars/res/NAME/res for aapt.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]), target = Paths.get(args[1]);
        unpack(aars.resolve("main"), target.resolve("classes"), aars.resolve("res"));
        unpack(aars.resolve("test"), target.resolve("test-classes"), null);
    }

    static void unpack(Path dir, Path classes, Path res) throws IOException {
        // A missing folder, such as having no test AARs, is skipped without error.
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> list = Files.newDirectoryStream(dir, "*.aar")) {
            for (Path aar : list) {
                // A file foo.aar gives foo, so its res/values/x.xml entry lands at
                // res/foo/res/values/x.xml.
                String name = aar.getFileName().toString().replace(".aar", "");
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unzip(zip.getInputStream(e), classes);
                        } else if (res != null && n.startsWith("res/") && !e.isDirectory()) {
                            copy(zip.getInputStream(e), res.resolve(name).resolve(n));
                        }
                    }
                }
            }
        }
    }

    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                // Jar metadata is left out so it never lands among the classes.
                if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) copy(jar, to.resolve(e.getName()));
            }
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
