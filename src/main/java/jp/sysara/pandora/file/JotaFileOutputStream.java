/*
 * Exposes a connector file as an OutputStream: the constructor binds the output service for the
 * path, and each write or flush is forwarded to the IOutputAdapter, with any RemoteException
 * rethrown as an IOException. Like the input stream, the constructor blocks up to a minute for the
 * binder, so it must run off the main thread. It unbinds before throwing FileNotFoundException
 * when no binder came or open() failed.
 */
package jp.sysara.pandora.file;

import android.os.RemoteException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one connector file through the output service, which saves it on close(). Call release()
 * when done, after close().
 */
public class JotaFileOutputStream extends OutputStream {

	private final AdapterConnection mConnection = new AdapterConnection();
	private final IOutputAdapter mAdapter;

	public JotaFileOutputStream(String path) throws FileNotFoundException {
		mAdapter = IOutputAdapter.Stub.asInterface(mConnection.bind("jp.sysara.pandora.jota.file.output", path));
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
	public void write(int b) throws IOException {
		try {
			mAdapter.write0(b);
		} catch (RemoteException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		try {
			mAdapter.write1(b);
		} catch (RemoteException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		try {
			mAdapter.write2(buffer, offset, count);
		} catch (RemoteException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void flush() throws IOException {
		try {
			mAdapter.flush();
		} catch (RemoteException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Throws IOException when the file could not be saved.
	 */
	@Override
	public void close() throws IOException {
		try {
			// The service reports saving only through this result, so a false after writes that
			// all succeeded still means nothing was saved.
			if ( !mAdapter.close() ){
				throw new IOException("not saved");
			}
		} catch (RemoteException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Unbinds the output service.
	 */
	public void release() {
		mConnection.unbind();
	}
}
