// Stand-in for the host platform's temp file cache: files kept in-process under a download url.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the stream's bytes and returns the url they download from (the timeout is not kept). */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name="
                + URLEncoder.encode(name, StandardCharsets.UTF_8);
        try {
            files.put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    /** The file behind a url that saveAsUrl returned, or null. */
    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
