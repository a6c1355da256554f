/** Stand-in for the host platform's application runner: gives the running process's profile. */
package no.dravivio.common.as;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Gives the current profile, read once from PROFILE_FILE (relative to the working directory,
 * bin/). A missing file gives an empty profile; System properties override either.
 */
public class ApplicationRunner {

    /** The profile file. */
    public static final String PROFILE_FILE = "../res/config/profile.properties";

    private static final Logger log = Logger.getLogger(ApplicationRunner.class);
    private static Profile current;

    private ApplicationRunner() {
    }

    /** Returns the current profile, reading the profile file on the first call. */
    public static synchronized Profile getCurrentProfile() {
        if (current == null) {
            Properties props = new Properties();
            try {
                InputStream in = new FileInputStream(PROFILE_FILE);
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                log.debug("No profile file " + PROFILE_FILE + ", using an empty profile");
            } catch (IOException | IllegalArgumentException e) {
                log.error("Cannot read profile file " + PROFILE_FILE, e);
                props = new Properties();
            }
            current = new Profile(props);
        }
        return current;
    }
}
