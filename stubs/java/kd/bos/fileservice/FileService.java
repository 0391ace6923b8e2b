package kd.bos.fileservice;

import java.io.InputStream;

/**
 * Host stand-in: the host's file service.
 */
public interface FileService {

    InputStream getInputStream(String url);
}
