/*
 * Exposes a connector file as an InputStream: the constructor binds the input service for the path
 * through an AdapterConnection, and every stream method forwards to the resulting IInputAdapter.
 * Binding blocks until the binder arrives or a minute passes, so the constructor must run off the
 * main thread, where the service callback is delivered. If no binder came or open() did not return
 * true, it unbinds before throwing FileNotFoundException. Each method turns a RemoteException into
 * an IOException, except mark(), which cannot throw one and drops it.
 */
package jp.sysara.pandora.file;

import android.os.RemoteException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one connector file through the input service. Call release() when done, after close().
 */
public class JotaFileInputStream extends InputStream {

	private final AdapterConnection mConnection = new AdapterConnection();
	private final IInputAdapter mAdapter;

	public JotaFileInputStream(String path) throws FileNotFoundException {
		// bind() returns null after its timeout, and asInterface of null gives null, which the
		// check below catches.
		mAdapter = IInputAdapter.Stub.asInterface(mConnection.bind("jp.sysara.pandora.jota.file.input", path));
		try {
			if ( mAdapter != null && mAdapter.open() ){
				return;
			}
		} catch (RemoteException e) {
		}
		mConnection.unbind();
		throw new FileNotFoundException(path);
	}

	@Override
	public int read() throws IOException {
		try {
			return mAdapter.read0();
		} catch (RemoteException e) {
			throw new IOException(e);
		}
	}

	@Override
	public int read(byte[] b) throws IOException {
		try {
			return mAdapter.read1(b);
		} catch (RemoteException e) {
			throw new IOException(e);
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		try {
			return mAdapter.read2(buffer, offset, count);
		} catch (RemoteException e) {
			throw new IOException(e);
		}
	}

	@Override
	public long skip(long byteCount) throws IOException {
		try {
			return mAdapter.skip(byteCount);
		} catch (RemoteException e) {
			throw new IOException(e);
		}
	}

	@Override
	public int available() throws IOException {
		try {
			return mAdapter.available();
		} catch (RemoteException e) {
			throw new IOException(e);
		}
	}

	@Override
	public synchronized void mark(int readlimit) {
		try {
			mAdapter.mark(readlimit);
		} catch (RemoteException e) {
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		try {
			mAdapter.reset();
		} catch (RemoteException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void close() throws IOException {
		try {
			mAdapter.close();
		} catch (RemoteException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Unbinds the input service.
	 */
	public void release() {
		// Needed besides close(): close() only ends the remote stream, and without this call the
		// service stays bound.
		mConnection.unbind();
	}
}
