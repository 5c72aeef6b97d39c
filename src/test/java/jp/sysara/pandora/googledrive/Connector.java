package jp.sysara.pandora.googledrive;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import drivestandin.DriveServer;
import jp.sysara.pandora.jota.plus.Const;
import jp.sysara.pandora.jota.plus.fileadapter.JotaFileAdapterActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the system's and the user's part for tests and the start: runs the Drive stand-in, answers
 * the sign-in screen, and runs the main looper while a worker binds the services.
 */
public final class Connector {
    private static DriveServer sDrive;

    private Connector() {
    }

    /** The Drive stand-in, which GoogleSession talks to; started on first use. */
    public static synchronized DriveServer drive() throws IOException {
        if (sDrive == null) {
            sDrive = new DriveServer();
            System.setProperty("googledrive.server", sDrive.url());
        }
        return sDrive;
    }

    /** Empties the drive and the app's id cache, then copies dir into the drive. */
    public static void seed(File dir) throws IOException {
        drive().seed(dir);
        GoogledriveSession.sFileIdMap.clear();
    }

    /** Writes text to dir/path, making its folders. */
    public static File write(File dir, String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** Opens the sign-in screen from the LOGIN intent; login null leaves the extra out. */
    public static Activity startLogin(Boolean login, int version) {
        Intent intent = new Intent("jp.sysara.pandora.jota.plus.file.LOGIN")
                .putExtra(Const.EXTRA_IF_VERSION, version);
        if (login != null) {
            intent.putExtra("login", login);
        }
        return Robolectric.buildActivity(OAuth2GoogleActivity.class, intent).setup().get();
    }

    /** Presses OK on the policy dialog and picks the account email on the sign-in screen. */
    public static void signIn(Activity activity, String email) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, chosen);
    }

    public static void signIn(String email) {
        signIn(startLogin(null, Const.CONNECTOR_IF_VERSION), email);
    }

    /** Runs the main looper until done holds, for at most 30 seconds. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; !done.call(); Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs job on a worker thread, as the sample screen does, while this (main) thread runs the
     * main looper, where Robolectric creates and binds each service the job asks for.
     */
    public static <T> T onWorker(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        Thread worker = new Thread(task);
        worker.start();
        idleUntil(() -> !worker.isAlive());
        return task.get();
    }

    /**
     * Launches the sample screen and runs the main looper until its worker is done: it finished
     * the screen, or it released the output stream, the third service it binds.
     */
    public static Activity runSampleScreen() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int unbound = app.getUnboundServiceConnections().size() + 3;
        Activity activity = Robolectric.buildActivity(JotaFileAdapterActivity.class).setup().get();
        idleUntil(() -> activity.isFinishing() || app.getUnboundServiceConnections().size() >= unbound);
        return activity;
    }
}
