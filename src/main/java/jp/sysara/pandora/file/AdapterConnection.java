package jp.sysara.pandora.file;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.FileNotFoundException;

import jp.sysara.pandora.jota.plus.Const;
import jp.sysara.pandora.jota.plus.JotaTextEditor;

/**
 * Binds one file service for one path, the way JotaDirectory binds the directory service. Service
 * callbacks arrive on the main thread, so bind() must be called from another thread.
 */
class AdapterConnection implements ServiceConnection {

	private IBinder mBinder;

	/**
	 * Waits up to one minute for the binder; returns null when none came.
	 */
	synchronized IBinder bind(String action, String path) throws FileNotFoundException {
		Intent serviceIntent = new Intent( action );
		serviceIntent.putExtra("jp.sysara.pandora.jota.file.FILE", path);
		serviceIntent.putExtra(Const.EXTRA_IF_VERSION, Const.CONNECTOR_IF_VERSION);
		serviceIntent.setPackage(JotaTextEditor.sContext.getPackageName());
		if (!JotaTextEditor.sContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)) {
			throw new FileNotFoundException(path);
		}
		try {
			wait( 60*1000 );
		} catch (InterruptedException e) {
		}
		return mBinder;
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		mBinder = service;
		notify();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		mBinder = null;
	}

	void unbind() {
		JotaTextEditor.sContext.unbindService( this );
	}
}
