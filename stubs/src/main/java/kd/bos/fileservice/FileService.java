// Stand-in for the host platform's file service: files kept in memory by path.
package kd.bos.fileservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores a file under the path and returns the path (stand-in: the host's upload). */
    public String upload(String path, byte[] content) {
        files.put(path, content);
        return path;
    }

    /** The file stored under the path, or null. */
    public java.io.InputStream getInputStream(String path) {
        byte[] content = files.get(path);
        return content == null ? null : new java.io.ByteArrayInputStream(content);
    }

    public boolean exists(String path) {
        return files.containsKey(path);
    }

    public void delete(String path) {
        files.remove(path);
    }
}
