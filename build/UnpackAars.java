/*
 * Copies every entry of the classes.jar inside each AAR of one folder into a class folder,
 * creating subfolders as needed. The inner jar is read as a zip stream nested in the AAR and is
 * never written to disk.
 */
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: unpacks the classes.jar of every AAR in args[0] into the class folder args[1], as
 * Maven puts no AAR on a class path.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]).toAbsolutePath().normalize();
        // The class folder is created even when the AAR folder is missing, so later steps always
        // find it.
        Files.createDirectories(classes);
        if (!Files.isDirectory(Paths.get(args[0]))) return;
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(Paths.get(args[0]), "*.aar")) {
            for (Path aar : aars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    ZipEntry jar = zip.getEntry("classes.jar");
                    if (jar == null) continue;
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(jar))) {
                        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                            Path target = classes.resolve(entry.getName()).normalize();
                            // An entry whose normalized path leaves the class folder, such as
                            // "../x.class", is skipped, as are directory entries; folders come
                            // from each file's parent instead.
                            if (entry.isDirectory() || !target.startsWith(classes)) continue;
                            Files.createDirectories(target.getParent());
                            // Copying from the ZipInputStream stops at the end of the current
                            // entry. A file already present from an earlier AAR or run is
                            // overwritten.
                            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}
