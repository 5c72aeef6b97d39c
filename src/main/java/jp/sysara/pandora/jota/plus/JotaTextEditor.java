package jp.sysara.pandora.jota.plus;

import android.app.Application;
import android.content.Context;

/**
 * The application. sContext lets classes without a Context of their own, such as JotaDirectory,
 * bind the services.
 */
public class JotaTextEditor extends Application {

	public static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = this;
	}
}
