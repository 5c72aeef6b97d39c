package jp.sysara.pandora.googledrive;

import static jp.sysara.pandora.googledrive.Connector.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.sysara.pandora.jota.plus.fileadapter.Directory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void seed() throws Exception {
        Connector.write(folder.getRoot(), "newfolder/a.txt", "hello");
        Connector.seed(folder.getRoot());
    }

    @After
    public void unbind() {
        Directory.destroy();
    }

    @Test
    public void loggedInOnlyAfterSignIn() throws Exception {
        assertFalse(onWorker(() -> Directory.getInstance().isLoggedin()));
        Connector.signIn("user@example.com");
        assertTrue(onWorker(() -> Directory.getInstance().isLoggedin()));
    }
}
