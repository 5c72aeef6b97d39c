/*
 * Serves a Google Drive file to a bound client as a remote input stream. onBind reads the file
 * path and interface version from the Intent, refuses the binding by returning null when the
 * caller's version is newer than CONNECTOR_IF_VERSION, and otherwise returns a new InputAdapter
 * for that path. open() fetches a token and starts the download; every other adapter method works
 * on the InputStream that open() stores in mFis, so open() has to succeed first.
 */
package jp.sysara.pandora.googledrive;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.sysara.pandora.file.IInputAdapter;
import jp.sysara.pandora.jota.plus.Const;

public class FileInputAdapterService extends Service {

    @Override
    public IBinder onBind(Intent intent) {

        String fileName = intent.getStringExtra("jp.sysara.pandora.jota.file.FILE");
        // A missing extra reads as 0, so a caller that sends no version is accepted.
        int version = intent.getIntExtra(Const.EXTRA_IF_VERSION, 0);

        if ( version > Const.CONNECTOR_IF_VERSION ){
            return null;
        }
        else {
            return new InputAdapter(fileName);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private class InputAdapter extends IInputAdapter.Stub
    {
        InputStream mFis = null;

        private String mPath;

        public InputAdapter(String fileName) {
            // Each binding gets its own adapter and stream; nothing is shared between clients.
            super();
            mPath = fileName;
        }

        @Override
        public boolean open() throws RemoteException {
            try {
                // A null or empty path returns false without any network access.
                if ( !TextUtils.isEmpty(mPath)){
                    // GoogledriveSession.download throws FileNotFoundException when the path does
                    // not resolve to a file or no stream comes back, which ends in false below.
                    String accessToken = GoogledriveSession.getToken(getApplicationContext());
                    mFis = GoogledriveSession.download(accessToken, mPath);
                    return true;
                }
            } catch (FileNotFoundException e) {
            }
            return false;
        }

        @Override
        public int available() throws RemoteException {
            try {
                // Stream IOExceptions are not passed across the binder; they come back as -1 here
                // and in the read and skip methods.
                return mFis.available();
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public void mark(int readlimit) throws RemoteException {
            mFis.mark(readlimit);
        }

        @Override
        public int read0() throws RemoteException {
            try {
                return mFis.read();
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public int read1(byte[] b) throws RemoteException {
            try {
                return mFis.read(b);
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public int read2(byte[] buffer, int offset, int count) throws RemoteException {
            try {
                return mFis.read(buffer, offset, count);
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public void reset() throws RemoteException {
            try {
                // A failed reset is swallowed, so the caller gets no sign of it.
                mFis.reset();
            } catch (IOException e) {
            }
        }

        @Override
        public long skip(long byteCount) throws RemoteException {
            try {
                return mFis.skip(byteCount);
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public void close() throws RemoteException {
            try {
                mFis.close();
            } catch (IOException e) {
            }
        }
    }

}
