/*
 * Maps slash-separated paths such as "/a/b.txt" onto Google Drive ids by listing folders one level
 * at a time from "root" through GoogleSession.getList. Resolved ids are kept in the static
 * sFileIdMap, where folder keys end in "/" and file keys do not, and every caller shares it.
 * listFiles fills that cache with every child of each folder it lists and builds display strings;
 * getFileId resolves a single path and backs download, upload and lastModified. Nothing here
 * removes cache entries, and all date parsing shares one SimpleDateFormat.
 */
package jp.sysara.pandora.googledrive;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.sysara.pandora.googledrive.scheme.GDFile;

public class GoogledriveSession {

    private static final String HOME_FOLDER = "root";
    private static final String FOLDER = "application/vnd.google-apps.folder";
    public static final long ONE_KB = 1024;
    public static final long ONE_MB = ONE_KB * ONE_KB;
    public static final long ONE_GB = ONE_MB * ONE_KB;
    /**
     * 'Z' is matched as a literal letter, so parsing treats the time as the device's default zone;
     * the callers below subtract the zone offset to get the UTC instant.
     */
    private static DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.UK);

    public static String getToken( Context context )
    {
        return OAuth2GoogleActivity.getAccessToken(context);
    }

    /**
     * Replaces runs of four, three and then two slashes, then drops one trailing slash; for
     * example "/a//b/" becomes "/a/b", while "/" is left as it is.
     */
    public static String RegulatePath( String file )
    {
        // remove redundunt "/"
        file = file.replace("////", "/");
        file = file.replace("///", "/");
        file = file.replace("//", "/");

        // remove last "/"
        if ( file.length() > 1 && file.endsWith("/")  ){
            file = file.substring(0,file.length()-1);
        }
        return file;
    }
    /**
     * When exist is true, fileid is the item's own id; when it is false, fileid is the id of the
     * folder where the last name would go.
     */
    public static class FileId {
        boolean exist;
        String fileid;
    };
    /**
     * Keys are regulated paths; "/" maps to "root" once listFiles has run.
     */
    public static HashMap<String,String> sFileIdMap = new HashMap<String,String>();

    /**
     * Returns null when an intermediate folder is missing, the last name exists with the other
     * type, or a listing fails.
     */
    public static FileId getFileId( String accessToken, String file, boolean isFile){
        file = RegulatePath(file);
        String fileid;
        if ( isFile ){
            // A cache hit returns at once with no listing.
            fileid = sFileIdMap.get(file);
        } else {
            fileid = sFileIdMap.get(file + "/");
        }
        if (fileid != null){
            FileId Ret = new FileId();
            Ret.exist = true;
            Ret.fileid = fileid;
            return Ret;
        }

        // The path must start with "/"; for example "/a/b.txt" splits into ["a", "b.txt"].
        String parts[] = file.substring(1).split("/");
        int lim = parts.length;
        String parentId = HOME_FOLDER;
        boolean find = true;

        // The loop ends early when parentId becomes null because an intermediate folder is
        // missing, and it then falls through to return null.
        for( int i = 0 ; i < lim && parentId != null ; i++ ){
            String name = parts[i];
            boolean lastOne = (i == lim-1);
            try{
                ArrayList<GDFile> list = GoogleSession.getList(accessToken, parentId);
                if ( list != null ){
                    int numFiles = list.size();
                    // For the last part, a folder only matches a folder lookup and a file only
                    // matches a file lookup; a same-named item of the other type gives null.
                    if ( lastOne ) {
                        for( int j=0;j<numFiles;j++ )    {
                            GDFile child = list.get(j);
                            if ( FOLDER.equals(child.getMimeType())){
                                if ( name.equals(child.getName())){
                                    if ( !isFile ){
                                        FileId Ret = new FileId();
                                        Ret.exist = true;
                                        Ret.fileid = child.getId();
                                        sFileIdMap.put(file+"/", Ret.fileid);
                                        return Ret;
                                    }
                                    else {
                                        return null;
                                    }
                                }
                            } else {
                                if ( name.equals(child.getName())){
                                    if ( isFile ){
                                        FileId Ret = new FileId();
                                        Ret.exist = true;
                                        Ret.fileid = child.getId();
                                        sFileIdMap.put(file, Ret.fileid);
                                        return Ret;
                                    }
                                    else {
                                        return null;
                                    }
                                }
                            }
                        }
                        // No child has the name, so upload can create the file under this parent.
                        FileId Ret = new FileId();
                        Ret.exist = false;
                        Ret.fileid = parentId;
                        return Ret;
                    } else {
                        // An intermediate part only matches a folder; a file with the same name is
                        // skipped.
                        find = false;
                        for( int j=0;j<numFiles;j++ )    {
                            GDFile child = list.get(j);
                            if ( FOLDER.equals(child.getMimeType())){
                                if ( name.equals(child.getName())){
                                    parentId = child.getId();
                                    find = true;
                                    break;
                                }
                            }
                        }
                        if ( !find ){
                            parentId = null;
                        }
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
    /**
     * Uses integer division and switches units at ten of each; for example 10239 gives
     * "10239bytes", 10240 gives "10KB", and 15728640 gives "15MB".
     */
    private static String byteCountToDisplaySize(long size) {
        String displaySize;

        if (size < 10 * ONE_KB) {
            displaySize = size + "bytes";
        } else if (size < 10 * ONE_MB) {
            displaySize = (size / ONE_KB) + "KB";
        } else if (size < 10 * ONE_GB) {
            displaySize = (size / ONE_MB) + "MB";
        } else {
            displaySize = (size / ONE_GB) + "GB";
        }
        return displaySize;
    }

    /**
     * Folders come back as "path/". Files come back as "path|size date|millis|size", or "path|size
     * " with no modified time. Size is -1 when unknown. Null when a listing fails.
     */
    public static String[] listFiles(Context context, String accessToken, String file) {
        // Seeding "/" guarantees that the prefix search below stops at the root at the latest.
        sFileIdMap.put("/", HOME_FOLDER);

        String SEPARATOR = "|";
        file = RegulatePath(file);

        ArrayList<String> result = new ArrayList<String>();

        String parts[];
        if ( "/".equals(file)){
            parts = new String[0];
        } else {
            parts = file.substring(1).split("/");
        }

        int lim = parts.length;

        String cwd = file;
        // cwd is kept with a trailing slash so it matches folder keys in the cache.
        if ( !cwd.endsWith("/") ){
            cwd += "/";
        }
        String fileid = null;

        // Drops the last segment until a cached folder is found; for "/a/b/" with only "/a/"
        // cached, cwd becomes "/a/".
        while (true) {
            fileid = sFileIdMap.get(cwd);
            if (fileid != null) {
                break;
            } else {
                String withoutSlash = cwd.substring(0, cwd.length() - 1);
                cwd = withoutSlash.substring(0, withoutSlash.lastIndexOf("/") + 1);
            }
        }
        String parentId = fileid;
        // start ends up as the number of slashes in cwd minus one, which is the index of the first
        // uncached part; "/a/" has two slashes, so the walk starts at parts[1], and "/" starts at
        // parts[0].
        int start = 0;
        int len = cwd.length();
        for( int i=0;i<len;i++ ){
            if ( cwd.charAt(i) == '/'){
                start++;
            }
        }
        start--;

        // The loop runs up to i == lim inclusive, and that last pass lists the requested folder
        // itself.
        for( int i = start ; i <= lim && parentId != null  ; i++ ){
            boolean lastOne = (i == lim);
            String name = lastOne ? "" : parts[i];
            try {
                ArrayList<GDFile> list = GoogleSession.getList(accessToken, parentId);
                if ( list != null ){
                    int numFiles = list.size();

                    // Every listed child is cached, so later getFileId calls inside these folders
                    // need no network.
                    for( int j=0;j<numFiles;j++ )    {
                        GDFile child = list.get(j);
                        if ( FOLDER.equals(child.getMimeType())){
                            String fp = cwd + child.getName() + "/";
                            sFileIdMap.put(fp, child.getId());
                        } else {
                            String fp = cwd + child.getName();
                            sFileIdMap.put(fp, child.getId());
                        }
                    }

                    if ( lastOne ) {
                        // make result
                        for( int j=0;j<numFiles;j++ )    {
                            GDFile child = list.get(j);
                            if ( FOLDER.equals(child.getMimeType())){
                                String fp = cwd + child.getName() + "/";
                                result.add(fp);
                                continue;
                            } else {
                                String fp = cwd + child.getName();

                                StringBuilder sb = new StringBuilder();
                                sb.append(fp);
                                sb.append(SEPARATOR);

                                // if size, add size
                                long size = -1;
                                if ( child.getSize() != null ){
                                    // A size that does not parse as a number throws here, and the
                                    // outer catch then returns null for the whole listing.
                                    size = Long.parseLong(child.getSize());
                                }
                                if ( size != -1 ){
                                    sb.append(byteCountToDisplaySize(size));
                                    sb.append(" ");
                                }
                                // if time, add time
                                if ( child.getModifiedTime()!=null){
                                    Date date;
                                    try {
                                        date = sdf.parse(child.getModifiedTime());
                                        // For example, with a +9 hour default zone, "12:00Z"
                                        // parses as 03:00 UTC; getTimezoneOffset gives -540
                                        // minutes, so subtracting it moves the time to 12:00 UTC.
                                        date.setTime(date.getTime() - date.getTimezoneOffset()*60*1000);
                                        sb.append(date.toLocaleString());
                                        sb.append(SEPARATOR);
                                        sb.append(date.getTime());
                                        sb.append(SEPARATOR);
                                        sb.append(size);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                result.add(sb.toString());
                            }
                        }
                    } else {
                        // A missing folder sets parentId to null and ends the walk, so the method
                        // returns an empty array rather than null.
                        parentId = null;
                        for( int j=0;j<numFiles;j++ ) {
                            GDFile child = list.get(j);
                            if ( FOLDER.equals(child.getMimeType())){
                                if ( name.equals(child.getName())){
                                    parentId = child.getId();
                                    cwd += name + "/";
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return result.toArray(new String[0]);
    }

    public static InputStream download(String accessToken, String file) throws FileNotFoundException {
        InputStream fis = null;
        // Throws FileNotFoundException when the path does not resolve to an existing file or
        // GoogleSession.download returns null.
        FileId id = getFileId(accessToken, file,true);
        if ( id != null && id.exist ){
            fis = GoogleSession.download(accessToken, id.fileid);
        }
        if ( fis != null ){
            return fis;
        }else {
            throw new FileNotFoundException();
        }
    }


    public static boolean upload(String accessToken, String destFilePath, InputStream fis) throws IOException {
        boolean Ret = false;
        // Only the last path segment is used, as the name for a new file.
        File file = new File(destFilePath);
        String name = file.getName();
        FileId id = getFileId(accessToken, destFilePath,true);
        if ( id != null ){
            String fileId = null;
            if ( id.exist ){
                fileId = id.fileid;
            } else {
                // When the file is missing, it is first created in the parent folder found by
                // getFileId, and its content is then written by update.
                fileId = GoogleSession.create(accessToken, id.fileid, name);
            }
            Ret = GoogleSession.update(accessToken, fileId, fis);
        }

        return Ret;
    }

    /**
     * Returns 0 when the file is missing, the path cannot be resolved, or the time cannot be read
     * or parsed.
     */
    public static long lastModified(String accessToken, String destFilePath) {
        long Ret = 0;
        FileId id = getFileId(accessToken, destFilePath,true);
        if ( id != null ){
            if ( id.exist ){
                String modTime = GoogleSession.lastModified( accessToken, id.fileid);
                if ( modTime!=null ){
                    try {
                        // Undoes the default-zone parse, as listFiles does.
                        Date date = sdf.parse(modTime);
                        Ret = date.getTime() - date.getTimezoneOffset()*60*1000;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return Ret;
    }
}
