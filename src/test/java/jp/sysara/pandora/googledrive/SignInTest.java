/*
 * Covers the sign-in activity directly: cancelling the policy dialog, backing out of the account
 * picker, a normal sign-in, signing out, and refusing a newer interface version. Each outcome is
 * checked through the toast, whether the activity finishes, the stored access token, and
 * JotaDirectory.isLoggedin(). Because that last call binds the directory service, it runs in
 * onWorker.
 */
package jp.sysara.pandora.googledrive;

import static jp.sysara.pandora.googledrive.Connector.onWorker;
import static jp.sysara.pandora.googledrive.Connector.startLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.Process;

import jp.sysara.pandora.jota.plus.fileadapter.Directory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Sign in, sign out, the logged-in check and the sign-in screen's version check. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @After
    public void unbind() {
        Directory.destroy();
    }

    private static String token() {
        // The stored access token; null means no account is remembered.
        return OAuth2GoogleActivity.getAccessToken(RuntimeEnvironment.getApplication());
    }

    @Test
    public void okSignsInAfterPolicyAndCancelDoesNot() throws Exception {
        Activity cancelled = startLogin(true, 5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Drive"));
        // Cancel on the policy dialog finishes the activity before any account picker is started,
        // so the user stays logged out.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getNextStartedActivityForResult());
        assertFalse(onWorker(() -> Directory.getInstance().isLoggedin()));

        Activity closed = startLogin(null, 5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker answers RESULT_CANCELED with no data, which shows the error toast and stores
        // no token.
        shadowOf(closed).receiveResult(shadowOf(closed).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("error!", ShadowToast.getTextOfLatestToast());
        assertTrue(closed.isFinishing());
        assertNull(token());

        Activity activity = startLogin(null, 5);
        Connector.signIn(activity, "user@example.com");
        assertEquals("logged in as user@example.com", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNotNull(token());
        // The same check that was false after the cancel above now succeeds.
        assertTrue(onWorker(() -> Directory.getInstance().isLoggedin()));
    }

    @Test
    public void signOutForgetsAccountAndEndsProcess() throws Exception {
        Connector.signIn("user@example.com");
        // login false signs out; the activity then kills its own process, which Robolectric
        // records instead of exiting, so idleUntil waits until that record appears.
        Activity activity = startLogin(false, 5);
        Connector.idleUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(activity.isFinishing());
        assertNull(token());
    }

    @Test
    public void newerClientIsRefused() {
        // Version 6 finishes before the policy dialog is shown, just as the services refuse 6 in
        // DriveServicesTest.
        Activity activity = startLogin(true, 6);
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
