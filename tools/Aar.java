// Build step (pom.xml): unpacks the AARs onto the class paths and has Debian's aapt make R.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * args[0] is the build output folder, which must hold aar/main and aar/test. listFiles returns
 * null for a missing folder. Every AAR is unzipped into aar/unpacked/<name>, and its classes.jar
 * is merged into classes or test-classes.
 */
public class Aar {
    public static void main(String[] args) throws Exception {
        Path alvo = Paths.get(args[0]);
        // With -m and -J, aapt writes R.java under generated-sources/r, and -F writes the packaged
        // resources. -I links against the framework resources installed at that system path.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", "-J", alvo + "/generated-sources/r", "-F", alvo + "/resources.ap_"));
        StringJoiner pacotes = new StringJoiner(":");
        for (String escopo : new String[]{"main", "test"}) {
            for (File aar : alvo.resolve("aar/" + escopo).toFile().listFiles()) {
                Path pasta = alvo.resolve("aar/unpacked/" + aar.getName());
                extrair(aar.toPath(), pasta);
                extrair(pasta.resolve("classes.jar"), alvo.resolve(escopo.equals("main") ? "classes" : "test-classes"));
                // Only main AARs that have a res folder and a non-empty R.txt add resources. Each
                // extra -S is merged as an overlay through --auto-add-overlay, and its manifest
                // package is collected.
                if (escopo.equals("main") && Files.exists(pasta.resolve("res")) && Files.size(pasta.resolve("R.txt")) > 0) {
                    aapt.addAll(List.of("-S", pasta.resolve("res").toString()));
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(pasta.resolve("AndroidManifest.xml")));
                    // The manifest must carry a package attribute; otherwise find fails and group
                    // throws IllegalStateException.
                    m.find();
                    pacotes.add(m.group(1));
                }
            }
        }
        // --extra-packages makes aapt write an R class in each collected library package as well,
        // so library code that refers to its own R resolves.
        aapt.addAll(List.of("--extra-packages", pacotes.toString()));
        Files.createDirectories(alvo.resolve("generated-sources/r"));
        // Exits with aapt's status, so an aapt failure fails the build step.
        System.exit(new ProcessBuilder(aapt).inheritIO().start().waitFor());
    }

    private static void extrair(Path zip, Path destino) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path p = destino.resolve(e.getName());
                // Parent folders are created for every entry, since a zip need not list
                // directories before their files.
                Files.createDirectories(e.isDirectory() ? p : p.getParent());
                if (!e.isDirectory()) {
                    // Copies from the zip stream up to the end of the current entry, replacing
                    // what is there, so the step can run again over old output.
                    Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
