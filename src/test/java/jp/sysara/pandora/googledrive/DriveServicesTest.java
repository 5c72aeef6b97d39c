/*
 * Exercises the Drive connector end to end under Robolectric: before each test the drive server is
 * seeded from a temporary folder and a user signs in. The tests then call JotaDirectory, the
 * directory adapter or the streams, and check each result against the bytes the server holds.
 * Calls that bind a service run inside Connector.onWorker, which idles the main looper on the test
 * thread while a worker blocks waiting for the binding. Directory.destroy() after each test drops
 * the shared JotaDirectory, so the next test binds afresh against its newly seeded drive.
 */
package jp.sysara.pandora.googledrive;

import static jp.sysara.pandora.googledrive.Connector.onWorker;
import static jp.sysara.pandora.googledrive.Connector.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;

import jp.sysara.pandora.file.IDirectoryAdapter;
import jp.sysara.pandora.file.IOutputAdapter;
import jp.sysara.pandora.file.JotaFileInputStream;
import jp.sysara.pandora.file.JotaFileOutputStream;
import jp.sysara.pandora.jota.plus.fileadapter.Directory;
import jp.sysara.pandora.jota.plus.fileadapter.JotaDirectory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Listing, delete, copy, last modified, content Uris, streams and the version check: each through the
 * client side and the services as the system binds them. */
@RunWith(RobolectricTestRunner.class)
public class DriveServicesTest {
    /**
     * A new folder for each test; JUnit deletes it afterwards, so seeded files never carry over
     * between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Local copy of the drive's content: tests add files here and call Connector.seed again to
     * replace the server's content with it.
     */
    private File drive;

    @Before
    public void seedAndSignIn() throws Exception {
        drive = folder.newFolder("drive");
        write(drive, "newfolder/a.txt", "hello");
        write(drive, "newfolder/sub/b.txt", "b");
        // Seeding also clears the app's file id cache, so ids cached during an earlier test are
        // dropped.
        Connector.seed(drive);
        Connector.signIn("user@example.com");
    }

    @After
    public void unbind() {
        Directory.destroy();
    }

    /**
     * Called only inside worker jobs, because the first call binds the directory service and waits
     * for its callback.
     */
    private static JotaDirectory dir() {
        return Directory.getInstance();
    }

    /**
     * Reads the stored bytes straight from the server, bypassing the app; null means no file
     * exists at that path, which the delete and failed-write checks rely on.
     */
    private static String text(String path) throws Exception {
        byte[] content = Connector.drive().content(path);
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }

    @Test
    public void listsFoldersAndFilesOverSeveralPages() throws Exception {
        // Taken before listing, so the listed modification time of files seeded moments earlier
        // falls within a minute of it.
        long seeded = System.currentTimeMillis();
        String[] files = onWorker(() -> dir().listFiles("/newfolder/"));
        // After sorting, "/newfolder/a.txt" comes before "/newfolder/sub/" because 'a' sorts
        // before 's', so index 1 is the folder, which ends in '/' and has no fields.
        Arrays.sort(files);
        assertEquals("/newfolder/sub/", files[1]);
        // Fields are the path, a size text beginning with the byte count and "bytes ", the last
        // modified time in epoch milliseconds, and the plain byte count; "hello" gives 5 for both.
        String[] file = files[0].split("\\|");
        assertEquals("/newfolder/a.txt", file[0]);
        assertTrue(file[1], file[1].startsWith("5bytes "));
        assertTrue(Math.abs(Long.parseLong(file[2]) - seeded) < 60_000);
        assertEquals("5", file[3]);

        // The 1001 empty files span two listing pages, as the failure loop below relies on, so the
        // count checks that the pages are joined.
        for (int i = 0; i < 1001; i++) {
            write(drive, "many/f" + i + ".txt", "");
        }
        Connector.seed(drive);
        // No trailing slash here, unlike the first listing, so both path forms are checked.
        assertEquals(1001, onWorker(() -> dir().listFiles("/many")).length);
        // A missing folder gives an empty array, not null; null is kept for the server failures
        // below.
        assertEquals(0, onWorker(() -> dir().listFiles("/missing/")).length);

        // The listing fails when the server fails the root's listing, /many's first page or its
        // second page.
        for (int n = 0; n < 3; n++) {
            // Reseeding clears the id cache, so each round repeats the same requests from the
            // root, and n picks which of the three requests named above the server fails.
            Connector.seed(drive);
            Connector.drive().failAfter(n);
            assertNull(onWorker(() -> dir().listFiles("/many")));
        }
    }

    @Test
    public void deletesFile() throws Exception {
        // The second delete of the now missing path also returns true, so a missing file counts as
        // deleted.
        assertTrue(onWorker(() -> dir().delete("/newfolder/a.txt")));
        assertNull(text("/newfolder/a.txt"));
        assertTrue(onWorker(() -> dir().delete("/newfolder/a.txt")));
    }

    @Test
    public void copiesToNewNameAndOverExistingFile() throws Exception {
        assertTrue(onWorker(() -> dir().copy("/newfolder/a.txt", "/newfolder/sub/c.txt")));
        assertEquals("hello", text("/newfolder/sub/c.txt"));
        // Copying onto an existing name replaces its content rather than adding a second b.txt;
        // the count of 2 (b.txt and c.txt) checks this.
        assertTrue(onWorker(() -> dir().copy("/newfolder/a.txt", "/newfolder/sub/b.txt")));
        assertEquals("hello", text("/newfolder/sub/b.txt"));
        assertEquals(2, onWorker(() -> dir().listFiles("/newfolder/sub")).length);
        // A missing source gives false instead of an exception.
        assertFalse(onWorker(() -> dir().copy("/newfolder/none.txt", "/newfolder/d.txt")));
    }

    @Test
    public void lastModifiedMatchesListingInAnyZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A non-UTC default zone makes any zone-dependent time handling show up as a mismatch
        // between the two values; finally restores the JVM-wide default so later tests keep their
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            String[] files = onWorker(() -> dir().listFiles("/newfolder"));
            Arrays.sort(files);
            // After sorting, index 0 is a.txt's entry, as in the first test.
            String listed = files[0];
            long millis = onWorker(() -> dir().lastModified("/newfolder/a.txt"));
            assertEquals(listed.split("\\|")[2], String.valueOf(millis));
            // A missing file reports 0, the same value java.io.File.lastModified gives for a
            // missing file.
            assertEquals(0L, (long) onWorker(() -> dir().lastModified("/newfolder/none.txt")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Binds the directory service from the main thread, as the editor does for content Uris. */
    private static IDirectoryAdapter bindDirectoryService() {
        // Runs on the main thread: onServiceConnected only runs once the looper is idled below, so
        // nothing blocks here the way AdapterConnection.bind does.
        Context context = RuntimeEnvironment.getApplication();
        IBinder[] binder = new IBinder[1];
        // Interface version 5 passes the services' version check; newerClientGetsNoBinder shows
        // that 6 is refused.
        context.bindService(new Intent("jp.sysara.pandora.jota.file.directory")
                .setPackage(context.getPackageName()).putExtra("ifversion", 5), new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        binder[0] = service;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        // binder[0] stays null if the callback never ran, and asInterface then gives null.
        return IDirectoryAdapter.Stub.asInterface(binder[0]);
    }

    @Test
    public void readsAndWritesThroughContentUris() throws Exception {
        IDirectoryAdapter adapter = bindDirectoryService();
        File local = folder.newFile("local.txt");
        Uri uri = Uri.fromFile(local);
        // failAfter(0) fails the next server request, as in the listing loop, so this writeFile
        // returns 1, the failure code; 0 means success in the calls below.
        Connector.drive().failAfter(0);
        assertEquals(1, adapter.writeFile("/newfolder/new.txt", uri, 8));
        assertNull(text("/new.txt"));
        // readFile copies the drive file's bytes into the file behind the local Uri.
        assertEquals(0, adapter.readFile("/newfolder/a.txt", uri));
        assertEquals("hello", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, adapter.readFile("/newfolder/none.txt", uri));

        Files.write(local.toPath(), "new text".getBytes(StandardCharsets.UTF_8));
        // writeFile uploads local.txt's current content: it creates new.txt, replaces a.txt, and
        // returns 1 when the parent folder does not exist.
        assertEquals(0, adapter.writeFile("/newfolder/new.txt", uri, 8));
        assertEquals("new text", text("/newfolder/new.txt"));
        assertEquals(0, adapter.writeFile("/newfolder/a.txt", uri, 8));
        assertEquals("new text", text("/newfolder/a.txt"));
        assertEquals(1, adapter.writeFile("/nofolder/x.txt", uri, 8));
    }

    @Test
    public void streamsFileIn() throws Exception {
        byte[] two = new byte[2];
        byte[] rest = new byte[10];
        // long[] because skip returns a long; the int results widen into it.
        long[] counts = onWorker(() -> {
            JotaFileInputStream in = new JotaFileInputStream("/newfolder/a.txt");
            try {
                // Traced on "hello": read() gives 'h'; read(two) takes "el" and returns 2; skip(1)
                // passes the second 'l'; read(rest, 1, 9) asks for up to 9 bytes but only 'o'
                // remains, so it returns 1 and stores 'o' at rest[1]; the last read() returns -1
                // at the end.
                long[] c = {in.read(), in.read(two), in.skip(1), in.read(rest, 1, 9), in.read()};
                in.close();
                return c;
            } finally {
                // Unbinds even when a read throws; on the normal path close() runs first, as the
                // stream requires.
                in.release();
            }
        });
        assertArrayEquals(new long[] {'h', 2, 1, 1, -1}, counts);
        assertEquals("el", new String(two, StandardCharsets.UTF_8));
        assertEquals('o', rest[1]);
        try {
            // The constructor's FileNotFoundException arrives here wrapped in an
            // ExecutionException by FutureTask.get.
            onWorker(() -> new JotaFileInputStream("/newfolder/none.txt"));
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
    }

    @Test
    public void streamsFileOut() throws Exception {
        onWorker(() -> {
            JotaFileOutputStream out = new JotaFileOutputStream("/newfolder/out.txt");
            try {
                out.write('a');
                out.write("bc".getBytes("UTF-8"));
                // Offset 1 and count 2 take "de" from "xdex", so the file becomes "a" + "bc" +
                // "de" = "abcde".
                out.write("xdex".getBytes("UTF-8"), 1, 2);
                // The service saves on close() and throws when it could not, so reaching release()
                // here means the upload succeeded.
                out.close();
            } finally {
                out.release();
            }
            return null;
        });
        assertEquals("abcde", text("/newfolder/out.txt"));

        // The disk is full: a write to the temporary file fails, and close() saves nothing.
        Intent intent = new Intent().putExtra("jp.sysara.pandora.jota.file.FILE", "/newfolder/a.txt");
        // Builds the output service directly instead of binding it, so the test holds the binder
        // object itself and can reach its private fields.
        IBinder binder = Robolectric.buildService(FileOuputAdapterService.class, intent).create().get().onBind(intent);
        IOutputAdapter out = IOutputAdapter.Stub.asInterface(binder);
        assertTrue(out.open());
        Field fos = binder.getClass().getDeclaredField("mFos");
        fos.setAccessible(true);
        // Writes to /dev/full always fail with no space left, so the following write1 fails inside
        // the service.
        fos.set(binder, new FileOutputStream("/dev/full"));
        out.write1("new".getBytes(StandardCharsets.UTF_8));
        // close() reports false instead of throwing, and a.txt keeps its seeded "hello".
        assertFalse(out.close());
        assertEquals("hello", text("/newfolder/a.txt"));
    }

    @Test
    public void newerClientGetsNoBinder() {
        for (Class<? extends Service> service : Arrays.asList(DirectoryAdapterService.class,
                FileInputAdapterService.class, FileOuputAdapterService.class)) {
            // Each of the three services checks ifversion in onBind: 6 gets no binder, while the
            // same intent with 5 gets one; the FILE extra names a file that exists.
            Intent intent = new Intent().putExtra("ifversion", 6)
                    .putExtra("jp.sysara.pandora.jota.file.FILE", "/newfolder/a.txt");
            assertNull(Robolectric.buildService(service, intent).create().get().onBind(intent));
            intent.putExtra("ifversion", 5);
            assertNotNull(Robolectric.buildService(service, intent).create().get().onBind(intent));
        }
    }
}
