/*
 * Lets a bound client save a Google Drive file through a remote output stream. Binding works as in
 * the input service: the path and version come from the Intent, a version above
 * CONNECTOR_IF_VERSION gets null, and anything else gets a fresh OutputAdapter. The expected order
 * is open(), then any writes and flushes, then close(). Write and flush failures are kept in
 * mError rather than thrown, and close() checks mError before it uploads.
 */
package jp.sysara.pandora.googledrive;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import jp.sysara.pandora.file.IOutputAdapter;
import jp.sysara.pandora.jota.plus.Const;
import jp.sysara.pandora.jota.plus.fileadapter.Directory;

/**
 * Writes go to a temporary file in the cache directory, and the whole file is uploaded to the
 * Drive path only when close() is called; the temporary file is deleted then.
 */
public class FileOuputAdapterService extends Service {

    @Override
    public IBinder onBind(Intent intent) {

        String fileName = intent.getStringExtra("jp.sysara.pandora.jota.file.FILE");
        int version = intent.getIntExtra(Const.EXTRA_IF_VERSION, 0);

        if ( version > Const.CONNECTOR_IF_VERSION ){
            return null;
        }
        else {
            return new OutputAdapter(fileName);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private class OutputAdapter extends IOutputAdapter.Stub
    {
        private String mPath;
        FileOutputStream mFos;
        /**
         * Running total of bytes passed to the write methods; a write that throws adds nothing.
         */
        long mCount = 0;
        File mFile;
        // The first failed write or flush; close() then saves nothing and reports false.
        IOException mError;

        public OutputAdapter(String fileName) {
            super();
            mPath = fileName;
        }

        @Override
        public boolean open() throws RemoteException {
            try {
                if ( !TextUtils.isEmpty(mPath)){
                    // A random long becomes the temporary file name, which may be negative (for
                    // example "-4821..."), so two adapters are unlikely to share a cache file.
                    SecureRandom random = new SecureRandom();
                    mFile = new File(getCacheDir() + Directory.separator + random.nextLong());
                    // Returns false for a null or empty path, or when the cache file cannot be
                    // created.
                    mFos = new FileOutputStream(mFile);
                    return true;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void write0(int b) throws RemoteException {
            try {
                mFos.write(b);
                mCount++;
            } catch (IOException e) {
                // Each failure overwrites mError; later writes still go on, but close() will not
                // upload.
                mError = e;
            }
        }

        @Override
        public void write1(byte[] b) throws RemoteException {
            try {
                mFos.write(b);
                mCount+=b.length;
            } catch (IOException e) {
                mError = e;
            }
        }

        @Override
        public void write2(byte[] buffer, int offset, int count) throws RemoteException {
            try {
                mFos.write(buffer, offset, count);
                mCount+=count;
            } catch (IOException e) {
                mError = e;
            }
        }

        @Override
        public void flush() throws RemoteException {
            try {
                mFos.flush();
            } catch (IOException e) {
                mError = e;
            }
        }

        @Override
        public boolean close() throws RemoteException {
            try {
                // The token is fetched before the temporary stream is closed, so a failure in
                // either step ends in false.
                String accessToken = GoogledriveSession.getToken(getApplicationContext());
                mFos.close();
                // With a recorded error nothing is uploaded; the finally block still deletes the
                // temporary file.
                if ( mError != null ){
                    return false;
                }
                FileInputStream fis = new FileInputStream(mFile);
                // The temporary file is read back from its start and sent to the Drive path, so
                // the upload holds everything written since open().
                return GoogledriveSession.upload(accessToken, mPath, fis);
            } catch (IOException e) {
                return false;
            } finally {
                // Runs on every exit, success or failure, so a failed upload leaves no local copy
                // to retry from.
                mFile.delete();
            }
        }
    }

}
