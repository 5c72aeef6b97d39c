/*
 * Checks the sample screen both ways it can run. Signed out, it finishes at once and starts LOGIN
 * with login true. Signed in, it lists, reads and writes on the seeded drive, which the test
 * checks through the log and the server's stored bytes, and its Logout button starts LOGIN with
 * login false. Directory.destroy() after each test drops the bound directory so the next test
 * starts unbound.
 */
package jp.sysara.pandora.googledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.sysara.pandora.jota.plus.fileadapter.Directory;
import jp.sysara.pandora.jota.plus.googledrive.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The sample screen, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class SampleScreenTest {
    @Before
    public void seed() throws Exception {
        // Both tests use the shared src/test/drive folder, the same one SampleRun seeds by
        // default.
        Connector.seed(new File("src/test/drive"));
    }

    @After
    public void unbind() {
        Directory.destroy();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void notSignedInOpensLogin() throws Exception {
        Activity activity = Connector.runSampleScreen();
        // The screen ends itself instead of staying open when no account is signed in.
        assertTrue(activity.isFinishing());
        Intent login = nextStarted();
        assertEquals("jp.sysara.pandora.jota.plus.file.LOGIN", login.getAction());
        assertTrue(login.getBooleanExtra("login", false));
    }

    @Test
    public void signedInListsReadsWritesThenLogsOut() throws Exception {
        Connector.signIn("user@example.com");
        Activity activity = Connector.runSampleScreen();
        assertFalse(activity.isFinishing());

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged.add(item.msg);
        }
        // The whole log list is the assertion message, so a failure prints everything that was
        // logged.
        assertTrue(logged.toString(), logged.stream().anyMatch(
                m -> m.startsWith("/newfolder/\u3042\u3042\u3042\u3042\u3042.txt|33bytes ")));
        assertTrue(logged.contains("\u304b\u304d\u304f\u3051\u3053"));
        // The expected content of sample1.txt after the screen's writes: nine lines of one text
        // followed by three of another.
        String lines = "This is JotaFileOutputStream\n".repeat(9) + "Update test\n".repeat(3);
        assertEquals(lines, new String(Connector.drive().content("/newfolder/sample1.txt"),
                StandardCharsets.UTF_8));

        activity.findViewById(R.id.logout).performClick();
        assertTrue(activity.isFinishing());
        Intent logout = nextStarted();
        assertEquals("jp.sysara.pandora.jota.plus.file.LOGIN", logout.getAction());
        // Default true, so the check passes only on an explicit false.
        assertFalse(logout.getBooleanExtra("login", true));
    }
}
