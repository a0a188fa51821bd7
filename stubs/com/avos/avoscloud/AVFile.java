// Stand-in for the LeanCloud Android SDK and its cloud (not served here): see LocalCloud.
package com.avos.avoscloud;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A file of the cloud. save() copies the content into the stand-in's file folder and records it in
 * class "_File"; getUrl() is then a file:// URL of that copy.
 */
public class AVFile {
    String objectId;
    private String name;
    private String url;
    private File localFile;
    private byte[] bytes;

    public AVFile(String name, byte[] data) {
        this.name = name;
        this.bytes = data;
    }

    /** A file that already has a URL (nothing to upload). */
    public AVFile(String name, String url, Map<String, Object> metaData) {
        // metaData is ignored in this stub, unlike the LeanCloud SDK, which keeps it with the
        // file.
        this.name = name;
        this.url = url;
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalPath) throws FileNotFoundException {
        return withFile(name, absoluteLocalPath == null ? null : new File(absoluteLocalPath));
    }

    public static AVFile withFile(String name, File file) throws FileNotFoundException {
        if (file == null || !file.isFile()) throw new FileNotFoundException(String.valueOf(file));
        AVFile f = new AVFile(name, (byte[]) null);
        f.localFile = file;
        return f;
    }

    static AVFile fromMap(Map<String, Object> m) {
        AVFile f = new AVFile((String) m.get("name"), (String) m.get("url"), null);
        f.objectId = (String) m.get("objectId");
        return f;
    }

    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("__type", "File");
        m.put("objectId", objectId);
        m.put("name", name);
        m.put("url", url);
        return m;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /** A URL of the same picture at the given size: cloud URLs get the image-view query, local copies stay as they are. */
    public String getThumbnailUrl(boolean scaleToFit, int width, int height) {
        if (url == null || !url.startsWith("http")) return url;
        return url + "?imageView/" + (scaleToFit ? 2 : 1) + "/w/" + width + "/h/" + height + "/q/100/format/png";
    }

    public int getSize() {
        File f = localCopy();
        return f != null ? (int) f.length() : bytes != null ? bytes.length : 0;
    }

    public byte[] getData() throws AVException {
        if (bytes != null) return bytes;
        File f = localCopy();
        // A file that has only a web URL throws here, unlike the LeanCloud SDK, which downloads
        // the content from that URL.
        if (f == null) throw new AVException(AVException.OTHER_CAUSE, "no local content for " + url);
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new AVException(e);
        }
    }

    private File localCopy() {
        if (localFile != null) return localFile;
        if (url != null && url.startsWith("file:")) return new File(URI.create(url.replace(" ", "%20")).getPath());
        return null;
    }

    public synchronized void save() throws AVException {
        if (objectId != null) return;
        String id = LocalCloud.newId();
        if (localFile != null || bytes != null) {
            File out = new File(LocalCloud.filesDir(), id + "-" + (name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_")));
            try {
                if (localFile != null) Files.copy(localFile.toPath(), out.toPath());
                else Files.write(out.toPath(), bytes);
            } catch (IOException e) {
                throw new AVException(e);
            }
            localFile = out;
            bytes = null;
            url = "file://" + out.getAbsolutePath();
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("url", url);
        row.put("size", getSize());
        objectId = id;
        LocalCloud.saveFile(this, row);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(SaveCallback callback) {
        LocalCloud.background(() -> {
            save();
            return null;
        }, callback);
    }
}
