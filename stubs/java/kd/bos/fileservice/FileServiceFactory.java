package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

/**
 * Host stand-in: the attachment file service opens a URL as a path on this machine.
 */
public final class FileServiceFactory {

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return url -> {
            try {
                return new FileInputStream(url);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
