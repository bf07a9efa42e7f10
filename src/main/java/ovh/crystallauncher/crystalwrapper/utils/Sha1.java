package ovh.crystallauncher.crystalwrapper.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

public class Sha1 {

    /**
     * Lowercase hex SHA-1 of the file's bytes; a read failure is thrown unchecked.
     */
    public static String calcSHA1(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return DigestUtils.sha1Hex(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
