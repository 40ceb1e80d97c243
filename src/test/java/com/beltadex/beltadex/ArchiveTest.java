/*
 * Exercises startup and the archive through AppHost. Launching either attaches the fragment or
 * shows Retry. Managed preference keys move out of the preference file into blob files listed in
 * CURRENT, and a migration left at PREPARED is committed or rolled back on the next start. The
 * open's size and scope guards refuse what does not match, and the home archive channel grants its
 * lock to one owner at a time. newProcess clears ArchiveStore's static state before every test,
 * and tests that restart mid-test call restartProcess themselves.
 */
package com.beltadex.beltadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import app.archive.ArchiveMigration;
import app.archive.ArchiveStore;
import app.storage.StorageGuard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Jobs 1 to 3: start, the preference archive migration and the home archive channel. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    /**
     * The header and root element of a shared preferences XML file, so tests can build the file
     * with chosen entries.
     */
    static final String HEAD = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n";
    /**
     * Holds three keys that the tests expect to move into blobs and flutter.theme, which stays;
     * the receipts value is kept as opaque text.
     */
    static final String MANAGED = HEAD
            + "    <string name=\"flutter.homeProgress.snapshotV2\">{&quot;bricks&quot;:3}</string>\n"
            + "    <string name=\"flutter.v14.cloud.pendingSync\">[1,2]</string>\n"
            + "    <string name=\"flutter.restoreHome.learningReceiptsV13\">VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu![]</string>\n"
            + "    <string name=\"flutter.theme\">dark</string>\n"
            + "</map>\n";

    /**
     * JUnit creates a new instance for each test, so every test gets its own host with an empty
     * launch intent.
     */
    private final AppHost host = new AppHost();
    private final File prefs = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "shared_prefs/FlutterSharedPreferences.xml");
    /**
     * The archive root under test; the assertions read CURRENT, MIGRATION_STATE and the blob files
     * from here.
     */
    private final File root = ArchiveStore.archiveDirectory(RuntimeEnvironment.getApplication());

    @Before
    public void newProcess() {
        AppHost.restartProcess();
        // Creates shared_prefs so that write calls and migration code find the directory.
        prefs.getParentFile().mkdirs();
    }

    @Test
    public void startAttachesTheFragmentWithShellArgsAndTheFastestDisplayMode() {
        // A flag extra becomes "--trace-startup", an int becomes "--vm-service-port=5" and a
        // string becomes "--dart-flags=--observe", as the assertion below expects.
        host.launch.putExtra("trace-startup", true).putExtra("vm-service-port", 5).putExtra("dart-flags", "--observe");
        // The rates are deliberately out of order, so the 120 assertion shows the fastest mode is
        // picked and not the last one.
        AppHost.display(60f, 120f, 90f);
        MainActivity activity = host.launch();

        assertEquals(List.of("--trace-startup", "--vm-service-port=5", "--dart-flags=--observe"), host.engine().shellArgs.args);
        assertTrue(root.isDirectory());
        assertEquals(13, host.messenger().handlers.size());
        assertEquals(120f, activity.getWindow().getAttributes().preferredRefreshRate, 0f);
        SurfaceView surface = MainActivity.findSurfaceView(activity.flutterFragment.getView());
        assertEquals(1, shadowOf(surface).getFakeSurfaceHolder().getCallbacks().size());
    }

    @Test
    public void aMarkerWithoutArchiveShowsRetryAndAClickOpensAgain() throws IOException {
        // A marker key with no archive behind it makes the open fail and show Retry.
        write(prefs, HEAD + "<string name=\"flutter.beltadex.homeArchive.v1\">0123</string>\n</map>\n");
        MainActivity activity = host.launch();
        assertNull(activity.flutterFragment);
        TextView retry = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Retry", retry.getText().toString());

        // Removing the marker lets the open started by the click succeed.
        write(prefs, HEAD + "</map>\n");
        retry.performClick();
        host.settle();
        assertNotNull(activity.flutterFragment);
    }

    @Test
    public void managedKeysMoveToBlobsListedInCurrent() throws IOException {
        write(prefs, MANAGED);
        host.launch();

        String small = read(prefs);
        assertTrue(small.contains("flutter.beltadex.homeArchive.v1") && small.contains("flutter.theme"));
        assertFalse(small.contains("snapshotV2") || small.contains("pendingSync") || small.contains("learningReceiptsV13"));
        // After a first migration CURRENT has four rows; row 1 holds the key name without
        // "flutter." in base64url and a blob path relative to root, and row 3 has "wire" in its
        // third column.
        List<String> rows = Files.readAllLines(new File(root, "CURRENT").toPath());
        assertEquals(4, rows.size());
        String[] snapshot = rows.get(1).split("\t");
        assertEquals("homeProgress.snapshotV2", new String(java.util.Base64.getUrlDecoder().decode(snapshot[0]), StandardCharsets.UTF_8));
        assertEquals("{\"bricks\":3}", read(new File(root, snapshot[1])));
        assertEquals("wire", rows.get(3).split("\t")[2]);
    }

    @Test
    public void aManagedKeyAddedBackIsMovedByAnIncrement() throws Exception {
        write(prefs, MANAGED);
        host.launch();
        host.controller.pause().stop().destroy();
        // After the first migration, a managed key is added back to the preference file, as if
        // Dart had written it.
        write(prefs, read(prefs).replace("</map>", "<string name=\"flutter.homeProgress.backupV2\">b</string>\n</map>"));

        AppHost.restartProcess();
        assertNotNull(host.launch().flutterFragment);
        assertFalse(read(prefs).contains("backupV2"));
        List<String> rows = Files.readAllLines(new File(root, "CURRENT").toPath());
        // The increment appends one row, at index 4, whose blob holds the value "b".
        assertEquals(5, rows.size());
        assertEquals("b", read(new File(root, rows.get(4).split("\t")[1])));
    }

    @Test
    public void aPreparedMigrationIsCommittedOnTheNextStart() throws Exception {
        Properties state = crashAfterPrepared();
        host.launch();
        // The commit replaces the live preference file with the staged small.xml kept under the
        // source hash.
        assertEquals("COMMITTED", load(new File(root, "MIGRATION_STATE")).getProperty("phase"));
        assertEquals(read(new File(root, "migration/" + state.getProperty("source") + "/small.xml")), read(prefs));
        assertTrue(new File(root, "CURRENT").isFile());
    }

    @Test
    public void aPreparedMigrationWhoseCommitFailsIsRolledBack() throws Exception {
        Properties state = crashAfterPrepared();
        // Changing the staged file makes the commit fail, so the start rolls back to the original
        // preferences with no CURRENT or MIGRATION_STATE left.
        write(new File(root, "migration/" + state.getProperty("source") + "/small.xml"), "changed");
        host.launch();
        assertEquals(MANAGED, read(prefs));
        assertFalse(new File(root, "CURRENT").exists() || new File(root, "MIGRATION_STATE").exists());
    }

    @Test
    public void theGuardsOfTheOpenRefuseWhatDoesNotFit() throws IOException {
        write(prefs, MANAGED);
        // The check is a strict greater-than: with a limit one byte below the file's length it
        // throws, and at exactly the length it passes.
        assertThrows(IOException.class, () -> StorageGuard.checkFileFits(prefs, prefs.length() - 1));
        StorageGuard.checkFileFits(prefs, prefs.length());

        File noBackup = RuntimeEnvironment.getApplication().getNoBackupFilesDir();
        // Opening twice with the same scope passes, while a different scope on the same root
        // throws.
        ArchiveStore.checkDataScope(root, noBackup, "production-v1");
        ArchiveStore.checkDataScope(root, noBackup, "production-v1");
        assertThrows(IOException.class, () -> ArchiveStore.checkDataScope(root, noBackup, "production-v2"));
    }

    @Test
    public void theHomeArchiveLockBelongsToTheEngineUntilItGoes() {
        host.launch();
        // A granted lock replies with a quoted token; a second acquire by the same engine is
        // refused.
        String token = host.answer("beltadex/home_archive", "acquireLock", null);
        assertTrue(token, token.startsWith("= \""));
        assertEquals("! archive_storage_failed: Archive writer already owns this lock; caller abandoned", host.answer("beltadex/home_archive", "acquireLock", null));
        assertEquals("! archive_lock_failed: Archive storage lock owner/token invalid", host.answer("beltadex/home_archive", "releaseLock", Map.of("token", "stale")));
        // substring(3, length - 1) strips the leading = and quote and the trailing quote to
        // recover the raw token.
        assertEquals("= null", host.answer("beltadex/home_archive", "releaseLock", Map.of("token", token.substring(3, token.length() - 1))));
        assertTrue(host.answer("beltadex/home_archive", "acquireLock", null).startsWith("= \""));

        // "/." normalises to the root itself; a parent directory and a missing child are both
        // refused.
        assertEquals("= \"" + root.getPath() + "\"", host.answer("beltadex/home_archive", "syncDirectory", Map.of("path", root.getPath() + "/.")));
        assertEquals("! archive_storage_failed: Archive directory is outside the archive root", host.answer("beltadex/home_archive", "syncDirectory", Map.of("path", root.getParent())));
        assertEquals("! archive_storage_failed: Archive directory is missing", host.answer("beltadex/home_archive", "syncDirectory", Map.of("path", root.getPath() + "/gone")));

        // The engine's end releases its lock: the next process opens the archive and locks it.
        host.controller.pause().stop().destroy();
        AppHost.restartProcess();
        assertNotNull(host.launch().flutterFragment);
        assertTrue(host.answer("beltadex/home_archive", "acquireLock", null).startsWith("= \""));
    }

    /** A first start that stopped after PREPARED was saved: the originals are live, CURRENT is not. */
    private Properties crashAfterPrepared() throws Exception {
        // Runs a full first migration, then rewrites the state to PREPARED, puts back the original
        // preferences and deletes CURRENT, so the next start sees the state of a stop right after
        // PREPARED was saved.
        write(prefs, MANAGED);
        host.launch();
        host.controller.pause().stop().destroy();
        File stateFile = new File(root, "MIGRATION_STATE");
        Properties state = load(stateFile);
        state.setProperty("phase", "PREPARED");
        try (FileOutputStream output = new FileOutputStream(stateFile)) {
            state.store(output, null);
        }
        write(prefs, MANAGED);
        new File(root, "CURRENT").delete();
        AppHost.restartProcess();
        // The state's source is the SHA-256 of the preference file, so the restored file must be
        // byte-identical to the migrated one.
        assertEquals(ArchiveMigration.fileSha256(prefs), state.getProperty("source"));
        return state;
    }

    static void write(File file, String text) throws IOException {
        // Creates the parent directories, so tests can write into the archive's migration folders.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream input = new FileInputStream(file)) {
            properties.load(input);
        }
        return properties;
    }
}
