/*
 * Wraps a remote IDirectoryAdapter obtained by binding a directory service inside this app's own
 * package. The constructor binds, then waits on mLock until FileServiceConnection stores the
 * adapter and notifies, or until one minute passes. The file methods forward to that adapter and
 * turn a caught failure into null, false or 0. unbind releases the binding, and isBound reports
 * whether an adapter is currently held.
 */
package jp.sysara.pandora.jota.plus.fileadapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import jp.sysara.pandora.file.IDirectoryAdapter;
import jp.sysara.pandora.jota.plus.Const;
import jp.sysara.pandora.jota.plus.JotaTextEditor;

/**
 * This manage IDirectoryAdapter which get by binding a service with intent.
 *
 */
public class JotaDirectory {

	/**
	 * Guards the hand-off of mDirectoryAdapter between the connection callback and the waiting
	 * constructor.
	 */
	Object mLock =new Object();


    FileServiceConnection mServiceConnection;
	private IDirectoryAdapter mDirectoryAdapter;

	class CantBindException extends Exception{
		private static final long serialVersionUID = 12311564L;
	}

	public JotaDirectory() throws CantBindException {

		Intent serviceIntent = new Intent( "jp.sysara.pandora.jota.file.directory" );

		serviceIntent.putExtra(Const.EXTRA_IF_VERSION, Const.CONNECTOR_IF_VERSION);
		serviceIntent.setPackage(JotaTextEditor.sContext.getPackageName());
        // The lock is taken before bindService, so onServiceConnected cannot notify before wait
        // starts. Android delivers ServiceConnection callbacks on the main thread, so a
        // constructor running there waits the full minute without connecting.
        synchronized(mLock){
	        mServiceConnection = new FileServiceConnection();
	        if (!JotaTextEditor.sContext.bindService(serviceIntent,mServiceConnection, Context.BIND_AUTO_CREATE)) {
	        	throw new CantBindException();
	        }

	        // Wait until the service is connected, at most one minute.
	        try {
				// After a timeout or interrupt the constructor returns normally, possibly with
				// mDirectoryAdapter still null.
				mLock.wait( 60*1000 );
			} catch (InterruptedException e) {
			}
        }
	}

	public String[] listFiles( String path ) {
		try {
			return mDirectoryAdapter.ListFiles( path );
		} catch (Exception e) {
		}
		return null;
	}


	public boolean delete(String fullpath) {
		try {
			return mDirectoryAdapter.delete(fullpath);
		} catch (Exception e) {
		}
		return false;
	}

	public boolean copy(String fullpath,String dstPath) {
		try {
			return mDirectoryAdapter.copy(fullpath,dstPath);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Return true when logged in successfully.
	 * @return true when logged in successfully.
	 */
	public boolean isLoggedin(){
		// Only RemoteException is caught here and in lastModified, so a null adapter throws
		// NullPointerException to the caller.
		try {
			return mDirectoryAdapter.isLoggedin();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return false;
	}

	public long lastModified( String fullpath ){
		try {
			return mDirectoryAdapter.lastModified( fullpath );
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private class FileServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
	        synchronized(mLock){
				mDirectoryAdapter = IDirectoryAdapter.Stub.asInterface(service);
		        mLock.notify();
	        }
		}

		@Override
		public synchronized void onServiceDisconnected(ComponentName name) {
			mDirectoryAdapter = null;
		}
	};

	public void unbind(){
		// mServiceConnection is set to null afterwards, so a second unbind passes null to
		// unbindService.
		JotaTextEditor.sContext.unbindService( mServiceConnection );
		mServiceConnection = null;
	}

	public boolean isBound() {
		return mDirectoryAdapter != null;
	}
}
