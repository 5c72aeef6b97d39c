/*
 * Demonstrates the file connector from a small activity whose logout button starts the LOGIN
 * action with login=false. A background thread asks Directory whether the user is logged in. If
 * not, it starts LOGIN with login=true and closes the activity. If so, it logs the listing of
 * /newfolder/, reads one text file through JotaFileInputStream as UTF-8, and writes a sample file
 * through JotaFileOutputStream. Activity calls from the worker thread are posted through mHandler.
 */
package jp.sysara.pandora.jota.plus.fileadapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import jp.sysara.pandora.file.JotaFileInputStream;
import jp.sysara.pandora.file.JotaFileOutputStream;
import jp.sysara.pandora.jota.plus.Const;
import jp.sysara.pandora.jota.plus.googledrive.R;

public class JotaFileAdapterActivity extends Activity {

	Handler mHandler;
	{
		// The Handler is created while the activity is being constructed on the main thread, so
		// runnables posted to it run on the UI thread.
		mHandler = new Handler();
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main2);

        {
        	Button button = findViewById(R.id.logout);
        	button.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent login = new Intent( "jp.sysara.pandora.jota.plus.file.LOGIN" );
					login.putExtra("login",false);
					login.setPackage( getPackageName() );
					login.putExtra( Const.EXTRA_IF_VERSION,Const.CONNECTOR_IF_VERSION );
					startActivity(login);
					finish();
				}
			});
        }

        // The login check and file I/O go through the bound service, whose connection callback
        // needs the main thread free, so they run on a separate thread.
        new Thread( new Runnable(){

			@Override
			public void run() {
				try {
					if( false == Directory.getInstance().isLoggedin() ){
						// Start login or account select activity.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Intent login = new Intent( "jp.sysara.pandora.jota.plus.file.LOGIN" );
								login.putExtra("login",true);
								login.putExtra(Const.EXTRA_IF_VERSION,Const.CONNECTOR_IF_VERSION);
								startActivity(login);
								finish();
							}});
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure of the login check the activity just closes.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							finish();
						}});
					return;
				}

				/*
				 * Get file list from /newfolder/
				 */
				Log.d("==================>","===file===");
				String[] files = Directory.getInstance().listFiles("/newfolder/");
				for( String f : files ){
					Log.d("==================>",f);
				}
				Directory.destroy();


				/*
				 * Read from JotaFileInputStream/Reader. only UTF-8 charactor.
				 */
				JotaFileInputStream in = null;
				try {
					in = new JotaFileInputStream( "/newfolder/\u3042\u3042\u3042\u3042\u3042.txt" );
					BufferedReader reader = new BufferedReader(new InputStreamReader(in,"utf-8"));
					while(true){
						String line = reader.readLine();
						if( line == null )break;
						if( TextUtils.isEmpty(line)) line = " ";
						Log.e("=================>",line);
					}
					// Closing the reader also closes the input stream. release is still called in
					// the finally block, including when reading fails part way.
					reader.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if( in != null ){
						in.release();
					}
				}

				/*
				 * Write to JotaFileOutputStream/Writer.
				 */
				JotaFileOutputStream out = null;
				try {
					out = new JotaFileOutputStream( "/newfolder/sample1.txt" );

					// Without a charset, OutputStreamWriter uses the platform default, which is
					// UTF-8 on Android.
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
					writer.write("This is JotaFileOutputStream\n");
					writer.write("This is JotaFileOutputStream\n");
					writer.write("This is JotaFileOutputStream\n");
					writer.write("This is JotaFileOutputStream\n");
					writer.write("This is JotaFileOutputStream\n");
					writer.write("This is JotaFileOutputStream\n");
					writer.write("This is JotaFileOutputStream\n");
					writer.write("This is JotaFileOutputStream\n");
					writer.write("This is JotaFileOutputStream\n");
					writer.write("Update test\n");
					writer.write("Update test\n");
					writer.write("Update test\n");
					// Closing flushes the BufferedWriter. Without it the buffered lines would
					// never reach the output stream.
					writer.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if( out != null ){
						// release runs whether or not the writes succeeded.
						out.release();
					}
				}

			}}).start();


    }
}
