/*
 * Reads the arguments as pairs of AAR folder and output folder, and passes each *.aar in a folder
 * to copy. copy loads that AAR's classes.jar into memory and writes each of its file entries under
 * the output folder, leaving out directories, manifest entries and names that would resolve
 * outside it.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Copies the classes.jar entries of every AAR in a folder into an output folder, so that Maven's
 * class paths, which leave AARs out, see them. Arguments: pairs of AAR folder and output folder.
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        // An odd last argument has no partner and is ignored; for example, three arguments make
        // one pair.
        for (int pair = 0; pair + 1 < args.length; pair += 2) {
            Path from = Path.of(args[pair]);
            Path to = Path.of(args[pair + 1]);
            // A missing AAR folder is skipped without error.
            if (!Files.isDirectory(from)) continue;
            try (DirectoryStream<Path> aars = Files.newDirectoryStream(from, "*.aar")) {
                for (Path aar : aars) copy(aar, to);
            }
        }
    }

    private static void copy(Path aar, Path to) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry jar = zip.getEntry("classes.jar");
            // An AAR with no classes.jar adds nothing.
            if (jar == null) return;
            byte[] bytes;
            try (InputStream in = zip.getInputStream(jar)) { bytes = in.readAllBytes(); }
            try (ZipInputStream classes = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                for (ZipEntry entry; (entry = classes.getNextEntry()) != null; ) {
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/MANIFEST")) continue;
                    Path target = to.resolve(entry.getName()).normalize();
                    // Normalizing first lets this check drop a name such as "../x.class".
                    if (!target.startsWith(to)) continue;
                    Files.createDirectories(target.getParent());
                    // A file name that is already there is overwritten, so when AARs share a name,
                    // the AAR the directory stream lists last wins.
                    Files.copy(classes, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
