/*
 * Drives one whole sample session and prints it for a person to follow: it seeds the drive,
 * launches the sample screen signed out, feeds the LOGIN intent it started to the sign-in activity
 * and signs in. It then relaunches the screen, prints the app's marked log lines and the resulting
 * sample1.txt, presses Logout, and prints the intent that follows. Each step prints a heading
 * first, so the output reads as a script.
 */
package jp.sysara.pandora.googledrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;

import jp.sysara.pandora.jota.plus.googledrive.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (see README): runs the app under Robolectric on the Drive stand-in, seeded from the
 * folder named by the system property drive.folder (default src/test/drive). It does only the
 * system's and the user's part, and prints what the app logs.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleRun {
    @Test
    public void run() throws Exception {
        Connector.seed(new File(System.getProperty("drive.folder", "src/test/drive")));

        System.out.println("== launch the sample screen");
        Connector.runSampleScreen();
        // Signed out, the screen's visible effect is starting this LOGIN intent, which is handed
        // as it is to the sign-in activity below.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The defaults in this print and the Logout print are the opposite of the expected values,
        // so a missing extra shows up in the output.
        System.out.println("== it started " + login + " login=" + login.getBooleanExtra("login", false));

        Activity signIn = Robolectric.buildActivity(OAuth2GoogleActivity.class, login).setup().get();
        System.out.println("== OK on the policy dialog, then pick user@example.com");
        Connector.signIn(signIn, "user@example.com");
        System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("== launch the sample screen again");
        Activity sample = Connector.runSampleScreen();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only entries whose tag starts with five '=' are printed, which keeps the app's other
            // log output out of the script.
            if (item.tag.startsWith("=====")) {
                System.out.println(item.tag + " " + item.msg);
            }
        }
        System.out.println("== /newfolder/sample1.txt on the Drive stand-in:");
        System.out.print(new String(Connector.drive().content("/newfolder/sample1.txt"), StandardCharsets.UTF_8));

        System.out.println("== press Logout");
        sample.findViewById(R.id.logout).performClick();
        Intent logout = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("== it started " + logout + " login=" + logout.getBooleanExtra("login", true));
    }
}
