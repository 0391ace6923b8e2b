/*
 * File helpers: write a string as a UTF-8 file after creating its parent directories, read a whole
 * stream as UTF-8 text, and copy a file-service file to a local temporary file.
 */
package kd.sys.ricc.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.fileservice.FileServiceFactory;

/**
 * 文件工具
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static void writeStr2File(String path, String content) throws IOException {
        File file = createFile(path);
        // Files.write truncates by default, so an existing file is overwritten rather than
        // appended to.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public static String inputStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reads to end of stream in 8 KB chunks; the stream is not closed here, so the caller
        // keeps ownership, as the try-with-resources in importPacket does.
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * 创建文件及其所在目录，已存在时直接返回
     */
    public static File createFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            // Fails when the parent is not a directory and cannot be made, or when the file does
            // not exist and cannot be created; an existing file passes untouched, and the
            // IOException is rethrown unchecked.
            if (!parent.isDirectory() && !parent.mkdirs() || !file.isFile() && !file.createNewFile()) {
                throw new IOException("无法创建文件：" + path);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /**
     * 把文件服务中的文件复制为本地临时文件
     *
     * @param index 临时文件序号，用于区分同一次处理的多个文件
     * @return 临时文件路径
     */
    public static String getTempUrlFormFileUrl(String fileUrl, int index) {
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
            // The name keeps the index and the last segment of fileUrl, e.g. index 2 gives ricc2_
            // then a random part then _ and that segment, so several temp files from one run stay
            // apart.
            File tempFile = File.createTempFile("ricc" + index + "_", "_" + new File(fileUrl).getName());
            tempFile.deleteOnExit();
            // createTempFile has already made an empty file, so REPLACE_EXISTING is needed for the
            // copy to succeed; deleteOnExit removes the file only when the JVM stops.
            Files.copy(inputStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return tempFile.getAbsolutePath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
