package jp.sysara.pandora.file;

import android.net.Uri;

interface IDirectoryAdapter {
    String[] ListFiles(String path);
    boolean delete(String path);
    boolean copy(String fromPath, String toPath);
    boolean isLoggedin();
    long lastModified(String path);
    int readFile(String path, in Uri fileProvider);
    int writeFile(String path, in Uri fileProvider, long size);
}
