/*
 * Shared base for the plug-in tests: it prepares host data, starts plug-ins through Launcher and
 * reads or writes the files they exchange. useData must run before any plug-in call, since it
 * points the host at the copied folder and sets the acting user through system properties. Those
 * properties are JVM-wide, so each test sets them itself rather than relying on an earlier test.
 * Every file and folder created here lives under the JUnit temporary folder and is removed after
 * each test.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import kd.bos.host.HostData;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.host.Launcher;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.util.FileUtils;

/**
 * Runs the plug-ins through the launcher on a copy of a sample data folder under stubs/data.
 */
public abstract class PacketTestSupport {

    /**
     * A new temporary folder per test method, deleted when the method ends.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Collects every progress value the launcher reports, in order; JUnit makes a new instance per
     * test method, so it starts empty each time.
     */
    protected final List<Integer> progress = new ArrayList<>();

    /** Copies the sample data folder and makes it the host's data, used by the user. */
    protected void useData(String sample, long user) throws IOException {
        // Each call gets a new folder, so calling it again within a test starts from an untouched
        // copy of the sample.
        Path folder = temp.newFolder().toPath();
        try (Stream<Path> files = Files.list(Paths.get("stubs/data", sample))) {
            // Only top-level entries are copied; Files.copy copies a subfolder without its
            // contents.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, folder.resolve(file.getFileName()));
            }
        }
        // Later plug-in runs read and write this copy, never the sample under stubs/data.
        System.setProperty(HostData.FOLDER, folder.toString());
        System.setProperty("ricc.host.user", String.valueOf(user));
    }

    protected SdpOutputParams run(String... args) throws ReflectiveOperationException {
        return Launcher.run(progress::add, args);
    }

    /** Imports the file with the plug-in, with further key=value arguments. */
    protected SdpOutputParams importFile(String plugin, String file, String... more) throws ReflectiveOperationException {
        // Argument layout the launcher receives: plug-in name, action, fileUrl, then the extra
        // key=value pairs in the order given.
        String[] args = new String[more.length + 3];
        args[0] = plugin;
        args[1] = "import";
        args[2] = "fileUrl=" + file;
        System.arraycopy(more, 0, args, 3, more.length);
        return run(args);
    }

    protected String localPath() throws IOException {
        // A fresh output folder per call, so two exports in one test never write into the same
        // folder.
        return "localpath=" + temp.newFolder().getPath();
    }

    protected String write(String content) throws IOException {
        File file = temp.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    protected static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** The entries of a zip file, name to content. */
    protected static Map<String, String> entries(String path) throws IOException {
        // Insertion order follows the zip's entry order, which the tests compare; an entry name
        // seen twice keeps the later content.
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(path)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.put(entry.getName(), FileUtils.inputStreamToString(zip.getInputStream(entry)));
            }
        }
        return entries;
    }

    /** Writes a zip file of the entries, name to content. */
    protected String zip(Map<String, String> entries) throws IOException {
        File file = temp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                // Entries are written in the map's iteration order, so a LinkedHashMap fixes their
                // order in the zip.
                DataPacketHelper.exportWfToZipFile(out, new DeployFile(entry.getKey(), entry.getValue()));
            }
        }
        return file.getPath();
    }
}
