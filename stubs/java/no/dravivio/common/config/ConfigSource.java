/** Stand-in for the host platform's config source: where a config container is read from. */
package no.dravivio.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A config file to load a container from.
 */
public class ConfigSource {

    private final File file;

    /** Creates a source reading the file. */
    public ConfigSource(File file) {
        this.file = file;
    }

    /** Opens the file; the caller closes the stream. */
    public InputStream openStream() throws IOException {
        return new FileInputStream(file);
    }

    /** The file's path. */
    public String toString() {
        return file.getPath();
    }
}
