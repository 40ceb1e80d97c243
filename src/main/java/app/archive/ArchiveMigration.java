/*
 * Moves managed preference values out of an XML preference map into separate blob files, listed in
 * a tab-separated manifest named CURRENT, and leaves a slimmer XML that carries a marker string
 * holding the source hash. resumeOrStartMigration is the entry point. It stages hashed copies of
 * the live main and .bak files under migration/<hash>, streams them through writeSmallXml to build
 * small.xml and the manifest rows, saves a PREPARED state, and lets commitMigration install
 * CURRENT and the small XML before marking the state COMMITTED. Later calls fold newly written
 * managed keys into the manifest through prepareIncrement, continueIncrement and
 * reconcileIncrement, with progress tracked in INCREMENT_STATE. Each step compares state files,
 * staged copies and live files by SHA-256, and every file write goes through writeAtomically.
 */
package app.archive;

import android.system.Os;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Instances hold no mutable state; all progress lives in files under rootDir, so a new instance
 * after a restart resumes from whatever state and staging files it finds.
 */
public final class ArchiveMigration {
    public final File archiveFile;
    /**
     * Sits at the archiveFile path plus ".bak"; whenever it exists it is read as the live source
     * in preference to archiveFile.
     */
    public final File backupFile;
    /**
     * Directory holding CURRENT, the state files, the index certificates, the migration staging
     * directories and the blobs; manifest paths are resolved against it and must stay inside it.
     */
    public final File rootDir;
    public final ReminderScheduler platform;
    /**
     * Group 1 is the lowercase element name, group 2 the raw attribute text and group 3 a slash
     * for self-closing tags. For <null name='x' /> the groups are null, " name='x' " and "/".
     * Closing tags and declarations never match, because their second character is not a lowercase
     * letter.
     */
    public static final Pattern TAG_PATTERN = Pattern.compile("<([a-z]+)(.*?)(/?)>", Pattern.DOTALL);
    /**
     * Each match is leading whitespace, a lowercase name, '=' and a value between matching quotes
     * (the backreference \2), so name="a'b" keeps the apostrophe inside the value.
     */
    public static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("\\s+([a-z]+)\\s*=\\s*(['\"])(.*?)\\2", Pattern.DOTALL);

    /**
     * Only stores references; no file is touched until a migration method runs.
     */
    public ArchiveMigration(File archive, File root, ReminderScheduler platform) {
        archiveFile = archive;
        backupFile = new File(archive + ".bak");
        rootDir = root;
        this.platform = platform;
    }

    /**
     * Returns true when the archive ends up migrated, whether freshly or already committed.
     * Returns false when a fresh attempt could not start or failed and was rolled back. States it
     * cannot account for raise exceptions, and any checked throwable leaves through
     * throwUnchecked, so the signature declares none.
     */
    public final boolean resumeOrStartMigration() {
        try {
            File stateFile = new File(rootDir, "MIGRATION_STATE");
            // A state file means an earlier run reached at least PREPARED; without one the run
            // starts from the live XML.
            if (stateFile.isFile()) {
                Properties state = loadProperties(stateFile);
                // Rejects a state file whose hashes are missing or malformed before any of them is
                // used to build a path.
                validateStateIdentities(state);
                if ("COMMITTED".equals(state.getProperty("phase"))) {
                    // The marker written into small.xml carries the source hash, so after commit
                    // the live file must still carry that same value.
                    File liveSource = backupFile.exists() ? backupFile : archiveFile;
                    if (!hasArchiveMarker(liveSource, state.getProperty("source"))) {
                        throw new IOException("Archive marker mismatch; recovery required");
                    }
                    File incrementState = new File(rootDir, "INCREMENT_STATE");
                    if (incrementState.isFile()) {
                        // An interrupted increment is finished before any new one is staged.
                        continueIncrement(loadProperties(incrementState), state);
                    }
                    // Managed keys found again in the live file were written after the last
                    // cutover; they are staged as a fresh increment.
                    if (!hasNoManagedEntries(backupFile.exists() ? backupFile : archiveFile)) prepareIncrement(state);
                    return true;
                }
                if (!"PREPARED".equals(state.getProperty("phase"))) throw new IOException("Unknown migration state");
                File pendingCurrent = new File(rootDir, "migration/" + state.getProperty("source") + "/CURRENT");
                File active = new File(rootDir, "CURRENT");
                // A root CURRENT that differs from the staged one is not overwritten. The run
                // stops and keeps both the source and the latest manifest.
                if (active.isFile() && (!pendingCurrent.isFile() || !fileSha256(active).equals(fileSha256(pendingCurrent)))) {
                    throw new ArchiveException("CURRENT differs from the pending migration; source and latest archive preserved");
                }
                try {
                    commitMigration(state);
                    return true;
                } catch (IOException committing) {
                    Properties reloaded = loadProperties(stateFile);
                    if ("COMMITTED".equals(reloaded.getProperty("phase"))) throw committing;
                    rollbackMigration(reloaded);
                    return false;
                }
            }
            // A CURRENT without MIGRATION_STATE cannot be matched to its originals, so nothing is
            // started over it.
            if (new File(rootDir, "CURRENT").exists()) throw new IOException("Archive missing its migration state; recovery required");
            if (!archiveFile.isFile() && !backupFile.isFile()) {
                // With neither file present, an empty UTF-8 map is written, so a fresh install
                // still goes through migration and gets a marker.
                writeAtomically(archiveFile, output -> output.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n</map>\n".getBytes(StandardCharsets.UTF_8)));
            }
            try {
                File liveSource = backupFile.exists() ? backupFile : archiveFile;
                // A marker in the live XML with no state file cannot be traced back to staged
                // originals, so the run stops.
                if (hasArchiveMarker(liveSource, null)) throw new ArchiveException("Archive marker without archive; recovery required");
            } catch (ArchiveException invalidArchive) { throw invalidArchive; } catch (IOException blocked) { return false; }
            try {
                // The source hash names the staging directory, the blob files and the marker, so
                // two runs over identical bytes reuse the same paths.
                String sourceHash = fileSha256(backupFile.isFile() ? backupFile : archiveFile);
                File dir = new File(rootDir, "migration/" + sourceHash);
                ensureDirectory(dir);
                Properties properties = new Properties();
                properties.setProperty("source", sourceHash);
                // '-' records an absent file, so rollback deletes that file instead of restoring
                // it.
                properties.setProperty("main", archiveFile.isFile() ? fileSha256(archiveFile) : "-");
                properties.setProperty("backup", backupFile.isFile() ? fileSha256(backupFile) : "-");
                if (archiveFile.isFile()) copyFileVerified(archiveFile, new File(dir, "original.xml"));
                if (backupFile.isFile()) copyFileVerified(backupFile, new File(dir, "original.xml.bak"));
                File original = new File(dir, backupFile.isFile() ? "original.xml.bak" : "original.xml");
                // Compares the staged copy of the live source with the hash taken before copying,
                // which catches a change between hashing and copying.
                if (!sourceHash.equals(fileSha256(original))) throw new IOException("Original copy mismatch");
                ArrayList<String> rows = new ArrayList<>();
                File smallFile = new File(dir, "small.xml");
                writeAtomically(smallFile, output -> {
                    BufferedWriter writer = newUtf8Writer(output);
                    // On the first migration the marker and the source hash are the same value;
                    // increments pass the original migration hash as the marker.
                    writeSmallXml(original, writer, rows, sourceHash, sourceHash);
                    writer.flush();
                });
                properties.setProperty("small", fileSha256(smallFile));
                File pendingCurrent = new File(dir, "CURRENT");
                // The manifest text is the header line, then one row per managed key in document
                // order, each row ending in a newline. With no rows it is the header alone.
                StringBuilder current = new StringBuilder("BELTADEX_ARCHIVE_V1\n");
                for (Iterator<String> it = rows.iterator(); it.hasNext();) {
                    current.append(it.next());
                    if (it.hasNext()) current.append("\n");
                }
                current.append(rows.isEmpty() ? "" : "\n");
                writeAtomically(pendingCurrent, output -> output.write(current.toString().getBytes(StandardCharsets.UTF_8)));
                // Validation rereads every blob the manifest names and compares size and hash, so
                // a blob altered after writeSmallXml fails here.
                validateCurrentManifest(pendingCurrent);
                // Rehashing the live files catches a write that landed during extraction; PREPARED
                // is saved only when both files still match.
                if (!properties.getProperty("main").equals(archiveFile.isFile() ? fileSha256(archiveFile) : "-")
                        || !properties.getProperty("backup").equals(backupFile.isFile() ? fileSha256(backupFile) : "-")) throw new IOException("Source changed during extraction");
                properties.setProperty("phase", "PREPARED");
                saveState(stateFile, properties);
                // Commit runs in the same call. A crash after saveState is picked up by the
                // PREPARED branch on the next run.
                commitMigration(properties);
                return true;
            } catch (IOException failure) {
                // Rollback runs only when the failure came after saveState; before that point the
                // live XML files have not been replaced and only staging files exist.
                if (stateFile.isFile()) {
                    Properties properties = loadProperties(stateFile);
                    if ("COMMITTED".equals(properties.getProperty("phase"))) throw failure;
                    rollbackMigration(properties);
                }
                return false;
            }
        } catch (Throwable undeclared) { throw throwUnchecked(undeclared); }
    }

    /**
     * Cutover order: every staged artifact is rechecked, CURRENT is installed and validated, the
     * originals are checked around the independent parse, then small.xml replaces .bak, then the
     * main file, and finally .bak is removed. The method reads only staged files and replaces
     * whole files, so a rerun after an interruption at any step starts from the same inputs.
     */
    public final void commitMigration(Properties state) throws IOException {
        String hash = state.getProperty("source");
        File dir = new File(rootDir, "migration/" + hash);
        File smallFile = new File(dir, "small.xml");
        File pendingCurrent = new File(dir, "CURRENT");
        if (!state.getProperty("small").equals(fileSha256(smallFile))) throw new IOException("Small XML mismatch");
        if (!"-".equals(state.getProperty("main")) && !state.getProperty("main").equals(fileSha256(new File(dir, "original.xml")))) throw new IOException("Original main mismatch");
        if (!"-".equals(state.getProperty("backup")) && !state.getProperty("backup").equals(fileSha256(new File(dir, "original.xml.bak")))) throw new IOException("Original backup mismatch");
        validateCurrentManifest(pendingCurrent);
        // The root CURRENT is written before the live XML changes, so the blobs are indexed before
        // the managed values disappear from the XML.
        copyFileVerified(pendingCurrent, new File(rootDir, "CURRENT"));
        validateCurrentManifest(new File(rootDir, "CURRENT"));
        verifyOriginals(dir, state);
        File verifiedOriginal = new File(dir, "-".equals(state.getProperty("backup")) ? "original.xml" : "original.xml.bak");
        // Parses the staged original with a full SAX parser rather than the hand-written scanner,
        // passing the source hash to the handler.
        verifySourceValues(verifiedOriginal, state.getProperty("source"));
        // Checked a second time, so a staged original that changed during the parse is caught
        // before the live XML is replaced.
        verifyOriginals(dir, state);
        if (!state.getProperty("small").equals(fileSha256(smallFile))) throw new IOException("Small XML changed before cutover");
        // Writing .bak first means the preferred live source already holds small.xml before the
        // main file changes. A crash here leaves the state at PREPARED, and rollback restores both
        // files from staging.
        copyFileVerified(smallFile, backupFile);
        copyFileVerified(smallFile, archiveFile);
        // With .bak removed, readers fall back to the main file, which now equals small.xml.
        deleteIfExists(backupFile);
        state.setProperty("phase", "COMMITTED");
        saveState(new File(rootDir, "MIGRATION_STATE"), state);
        // The phase is already COMMITTED here, so a failure of this check propagates instead of
        // rolling back.
        if (!hasNoManagedEntries(archiveFile)) throw new IOException("Managed archive key remained after initial cutover");
    }

    /**
     * Restores the live files from the staged copies recorded in a PREPARED state, then removes
     * CURRENT and the state file so the next run starts over. Staging directories and blob files
     * stay on disk.
     */
    public final void rollbackMigration(Properties state) throws IOException {
        String hash = state.getProperty("source");
        File dir = new File(rootDir, "migration/" + hash);
        // A committed state cannot be rolled back, since the live XML no longer holds its managed
        // values.
        if (!"PREPARED".equals(state.getProperty("phase"))) throw new IOException("Cannot restore a committed archive");
        verifyOriginals(dir, state);
        // .bak is restored before the main file, matching the preference for .bak as the live
        // source.
        if (!"-".equals(state.getProperty("backup"))) copyFileVerified(new File(dir, "original.xml.bak"), backupFile);
        if (!"-".equals(state.getProperty("main"))) copyFileVerified(new File(dir, "original.xml"), archiveFile);
        // Files that were absent at staging are deleted, so they are absent again.
        if ("-".equals(state.getProperty("backup"))) deleteIfExists(backupFile);
        if ("-".equals(state.getProperty("main"))) deleteIfExists(archiveFile);
        deleteIfExists(new File(rootDir, "CURRENT"));
        deleteIfExists(new File(rootDir, "MIGRATION_STATE"));
    }

    /**
     * Stages the live XML under migration/increments/<sourceHash>-<CURRENT hash> and extracts its
     * managed values into new blobs. It merges the new rows into a copy of the active manifest,
     * saves INCREMENT_STATE and hands off to continueIncrement. The marker passed to writeSmallXml
     * stays the original migration hash, so every later small.xml carries the same marker.
     */
    public final void prepareIncrement(Properties migration) throws IOException {
        String source = fileSha256(backupFile.isFile() ? backupFile : archiveFile);
        File currentFile = new File(rootDir, "CURRENT");
        validateCurrentManifest(currentFile);
        // Refuses to build on a CURRENT whose hash is neither the accepted nor the intended hash
        // recorded by the last increment.
        verifyIndexSeal(currentFile);
        String before = fileSha256(currentFile);
        // Naming the stage by both hashes ties it to this exact live XML and this exact starting
        // manifest.
        String stage = source + "-" + before;
        File stageDir = new File(rootDir, "migration/increments/" + stage);
        ensureDirectory(stageDir);
        Properties state = new Properties();
        state.setProperty("source", source);
        state.setProperty("stage", stage);
        state.setProperty("main", archiveFile.isFile() ? fileSha256(archiveFile) : "-");
        state.setProperty("backup", backupFile.isFile() ? fileSha256(backupFile) : "-");
        if (archiveFile.isFile()) copyFileVerified(archiveFile, new File(stageDir, "original.xml"));
        if (backupFile.isFile()) copyFileVerified(backupFile, new File(stageDir, "original.xml.bak"));
        File original = new File(stageDir, backupFile.isFile() ? "original.xml.bak" : "original.xml");
        File small = new File(stageDir, "small.xml");
        if (!source.equals(fileSha256(original))) throw new IOException("Increment source mismatch");
        ArrayList<String> rows = new ArrayList<>();
        writeAtomically(small, output -> {
            BufferedWriter writer = newUtf8Writer(output);
            writeSmallXml(original, writer, rows, source, migration.getProperty("source"));
            writer.flush();
        });
        state.setProperty("small", fileSha256(small));

        // Revalidated because writing the blobs took time, and the manifest read next must be the
        // sealed one.
        validateCurrentManifest(currentFile);
        verifyIndexSeal(currentFile);
        LinkedHashMap<String, String> entries = new LinkedHashMap<>();
        // The header line is skipped. Rows are keyed by their encoded key and keep manifest order,
        // so existing rows stay in place and new keys are appended.
        try (BufferedReader reader = openUtf8Reader(currentFile)) {
            reader.readLine();
            for (String line; (line = reader.readLine()) != null;) {
                entries.put(line.split("\t", -1)[0], line);
            }
        }
        for (String row : rows) {
            String[] fields = row.split("\t", -1);
            String existing = entries.get(fields[0]);
            // Only a key already in the manifest needs decoding; a new key goes straight to the
            // put at the end of the loop.
            if (existing != null) {
                // Decode the URL-safe base64 key, rejecting stray characters and non-zero padding bits.
                ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
                int bits = 0;
                int buffer = 0;
                for (int i = 0; i < fields[0].length(); i++) {
                    int index = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".indexOf(fields[0].charAt(i));
                    if (index < 0) throw new IOException("Invalid index key");
                    buffer = buffer << 6 | index;
                    // Each character adds six bits, and once eight or more bits are pending a byte
                    // is taken from the top. For "QQ": after the first Q, bits is 6; the second Q
                    // makes buffer 1040 and bits 4, writes 1040>>>4 = 65 ('A'), and leaves 1040 &
                    // 15 = 0 for the check below.
                    if (bits + 6 >= 8) {
                        bits -= 2;
                        keyBytes.write(buffer >>> bits & 0xFF);
                    } else {
                        bits += 6;
                    }
                }
                // bits of 6 means a lone trailing character that cannot form a byte, as with a
                // one- or five-character key.
                if (bits >= 6 || (buffer & (1 << bits) - 1) != 0) throw new IOException("Invalid index key");
                String decoded = new String(keyBytes.toByteArray(), StandardCharsets.UTF_8);
                // && binds tighter than ||, so the allowed keys are plain account snapshot keys or
                // account-scoped keys that contain the snapshot segment. Any other key already in
                // the manifest ends the increment.
                if (!(decoded.startsWith("account_snapshot_v2.") || decoded.startsWith("v14.account.local-state.")
                        && decoded.contains(".account_snapshot_v2."))) {
                    throw new IOException("Returned Home facts conflict with the active archive; both sources preserved");
                }
                String[] oldFields = existing.split("\t", -1);
                // Fields 3 and 4 are size and hash. Identical content leaves the existing row as
                // it is and skips this one.
                if (!(oldFields[3].equals(fields[3]) && oldFields[4].equals(fields[4]))) {
                    // Differing content is kept under a new key, with ".recovered." and the
                    // increment source hash appended, so the earlier value is not overwritten.
                    fields[0] = base64UrlEncode((decoded + ".recovered." + source).getBytes(StandardCharsets.UTF_8));
                    StringBuilder repaired = new StringBuilder();
                    if (fields.length > 0) {
                        repaired.append(fields[0]);
                        for (int i = 1; i < fields.length; i++) repaired.append("\t").append(fields[i]);
                    }
                    row = repaired.toString();
                    String secondary = entries.get(fields[0]);
                    // If the recovered key already holds an identical row, the put below just
                    // replaces it with itself; a different row under that key stops the increment.
                    if (secondary != null && !secondary.equals(row)) {
                        throw new IOException("Increment candidate conflict; sources preserved");
                    }
                } else {
                    continue;
                }
            }
            entries.put(fields[0], row);
        }
        // A copy of the starting manifest lets continueIncrement later write PREVIOUS from
        // staging, even after the root CURRENT has been replaced.
        copyFileVerified(currentFile, new File(stageDir, "CURRENT_BEFORE"));
        state.setProperty("before", before);
        File nextCurrent = new File(stageDir, "CURRENT_INCREMENT");
        StringBuilder builder = new StringBuilder("BELTADEX_ARCHIVE_V1\n");
        for (Iterator<String> it = entries.values().iterator(); it.hasNext();) {
            builder.append(it.next());
            if (it.hasNext()) builder.append("\n");
        }
        builder.append(entries.isEmpty() ? "" : "\n");
        writeAtomically(nextCurrent, output -> output.write(builder.toString().getBytes(StandardCharsets.UTF_8)));
        validateCurrentManifest(nextCurrent);
        state.setProperty("next", fileSha256(nextCurrent));
        state.setProperty("phase", "PREPARED");

        // Verifying the original and rechecking the live files come last, so INCREMENT_STATE is
        // saved only for a stage whose sources stayed stable through all the work above.
        verifySourceValues(original, source);
        verifyOriginals(stageDir, state);
        if (!state.getProperty("main").equals(archiveFile.isFile() ? fileSha256(archiveFile) : "-")
                || !state.getProperty("backup").equals(backupFile.isFile() ? fileSha256(backupFile) : "-")) {
            throw new IOException("Increment source changed");
        }
        // Until this save, nothing outside the staging directory and the blobs has changed.
        saveState(new File(rootDir, "INCREMENT_STATE"), state);
        continueIncrement(state, migration);
    }

    /**
     * Checks every staged artifact against INCREMENT_STATE, then swaps the root CURRENT and the
     * live XML in a fixed order. It is called right after staging, and again on a later start when
     * INCREMENT_STATE is left over.
     */
    public final void continueIncrement(Properties state, Properties migration) throws IOException {
        validateStateIdentities(state);
        for (String key : Arrays.asList("before", "next")) if (!state.getProperty(key, "").matches("[0-9a-f]{64}")) throw new IOException("Invalid increment identity");
        // The stage name must be rebuilt exactly from source and before, so a state file cannot
        // point at another stage's directory.
        if (!state.getProperty("stage", "").equals(state.getProperty("source") + "-" + state.getProperty("before"))) {
            throw new IOException("Invalid increment staging identity");
        }
        File dir = new File(rootDir, "migration/increments/" + state.getProperty("stage"));
        File small = new File(dir, "small.xml");
        File increment = new File(dir, "CURRENT_INCREMENT");
        File before = new File(dir, "CURRENT_BEFORE");
        File active = new File(rootDir, "CURRENT");
        if (!state.getProperty("small").equals(fileSha256(small)) || !state.getProperty("next").equals(fileSha256(increment))
                || !state.getProperty("before").equals(fileSha256(before))) {
            throw new IOException("Increment staging mismatch; latest archive preserved");
        }
        // The staged small XML must carry the original migration marker and hold no managed keys
        // before it may replace the live files.
        if (!hasArchiveMarker(small, migration.getProperty("source")) || !hasNoManagedEntries(small)) {
            throw new IOException("Unsafe incremental small path");
        }
        verifyOriginals(dir, state);
        validateCurrentManifest(increment);
        File original = new File(dir, "-".equals(state.getProperty("backup")) ? "original.xml" : "original.xml.bak");
        verifySourceValues(original, state.getProperty("source"));
        // Live files that moved outside the expected cutover states make this increment obsolete;
        // reconcileIncrement then restarts from the live data.
        if (reconcileIncrement(state, migration)) return;

        String activeHash = fileSha256(active);
        // A hash equal to before means the swap has not started, and one equal to next means an
        // earlier run installed it and is being finished. Any other hash means CURRENT was
        // replaced some other way.
        if (activeHash.equals(state.getProperty("before")) || activeHash.equals(state.getProperty("next"))) {
            // INDEX_INTENT is written before CURRENT changes, so verifyIndexSeal accepts either
            // hash while the swap is in flight. INDEX_ACCEPTED is written afterwards, and then the
            // intent file is dropped.
            writeAtomically(new File(rootDir, "INDEX_INTENT"), output -> output.write((state.getProperty("next") + "\n").getBytes(StandardCharsets.UTF_8)));
            // CURRENT.REPLICA and PREVIOUS keep the new and the old manifests beside the active
            // one.
            copyFileVerified(increment, new File(rootDir, "CURRENT.REPLICA"));
            copyFileVerified(before, new File(rootDir, "PREVIOUS"));
            copyFileVerified(increment, active);
            writeAtomically(new File(rootDir, "INDEX_ACCEPTED"), output -> output.write((state.getProperty("next") + "\n").getBytes(StandardCharsets.UTF_8)));
            deleteIfExists(new File(rootDir, "INDEX_INTENT"));
            // Rechecked after the manifest swap, because the live XML may have changed meanwhile.
            // If it has, the new manifest stays and the live data is staged again.
            if (reconcileIncrement(state, migration)) return;
            // Same order as the initial cutover: .bak, then main, then removing .bak. Each pair of
            // files in between matches a state that reconcileIncrement accepts.
            copyFileVerified(small, backupFile);
            copyFileVerified(small, archiveFile);
            deleteIfExists(backupFile);
            // Removing the state file last means an interruption anywhere earlier simply replays
            // this method.
            deleteIfExists(new File(rootDir, "INCREMENT_STATE"));
            return;
        }
        // CURRENT now holds some third manifest. If it validates and matches its seal, this stage
        // is dropped and the live XML is restaged against it.
        validateCurrentManifest(active);
        verifyIndexSeal(active);
        deleteIfExists(new File(rootDir, "INCREMENT_STATE"));
        if (!hasNoManagedEntries(backupFile.exists() ? backupFile : archiveFile)) prepareIncrement(migration);
    }

    /**
     * Returns false when the live main and .bak hashes match a point in this increment's own
     * cutover: both original, .bak already small, both small, or main small with .bak gone. Any
     * other pair means the XML was rewritten after staging. In that case, provided the live file
     * still carries the migration marker, the increment is discarded, the active manifest is
     * rechecked, a new increment starts if managed keys are present, and the method returns true.
     */
    public final boolean reconcileIncrement(Properties state, Properties migration) throws IOException {
        String main = archiveFile.isFile() ? fileSha256(archiveFile) : "-", backup = backupFile.isFile() ? fileSha256(backupFile) : "-";
        String small = state.getProperty("small");
        if (main.equals(state.getProperty("main")) && backup.equals(state.getProperty("backup")) || main.equals(state.getProperty("main")) && backup.equals(small)
                || main.equals(small) && backup.equals(small) || main.equals(small) && backup.equals("-")) return false;
        if (!hasArchiveMarker(backupFile.exists() ? backupFile : archiveFile, migration.getProperty("source"))) throw new IOException("Increment live source identity changed; sources preserved");
        File active = new File(rootDir, "CURRENT");
        validateCurrentManifest(active);
        verifyIndexSeal(active);
        deleteIfExists(new File(rootDir, "INCREMENT_STATE"));
        if (!hasNoManagedEntries(backupFile.exists() ? backupFile : archiveFile)) prepareIncrement(migration);
        return true;
    }

    /**
     * With no INDEX_ACCEPTED the check passes. Otherwise the file must hash to the accepted value
     * or, while an intent file exists, to the intended one; a missing intent yields null, which no
     * hash equals.
     */
    public final void verifyIndexSeal(File currentFile) throws IOException {
        String accepted = readIndexCertificate("INDEX_ACCEPTED"), intent = readIndexCertificate("INDEX_INTENT"), current = fileSha256(currentFile);
        if (accepted != null && !current.equals(accepted) && !current.equals(intent)) throw new IOException("Active index does not match its seal; repair required before increment");
    }

    /**
     * Returns null for an absent file. Otherwise the 128-byte limit is checked before reading, and
     * the trimmed contents must be exactly 64 lowercase hex digits, one SHA-256 value as
     * continueIncrement writes it with its trailing newline.
     */
    public final String readIndexCertificate(String name) throws IOException {
        File file = new File(rootDir, name);
        if (!file.exists()) return null;
        if (!file.isFile() || file.length() > 128) throw new IOException("Invalid index certificate");
        StringBuilder text = new StringBuilder();
        try (Reader reader = openUtf8Reader(file)) {
            for (int ch; (ch = reader.read()) != -1;) text.append((char) ch);
        }
        String value = text.toString().trim();
        if (!value.matches("[0-9a-f]{64}")) throw new IOException("Invalid index certificate");
        return value;
    }

    /**
     * A missing key reads as an empty string and so fails the pattern. main and backup may be '-'
     * to mark an absent file; source and small may not.
     */
    public static void validateStateIdentities(Properties state) throws IOException {
        for (String key : Arrays.asList("source", "small")) if (!state.getProperty(key, "").matches("[0-9a-f]{64}")) throw new IOException("Invalid migration identity; recovery required");
        for (String key : Arrays.asList("main", "backup")) if (!state.getProperty(key, "").matches("-|[0-9a-f]{64}")) throw new IOException("Invalid original identity; recovery required");
    }

    /**
     * Only the staged copies are hashed, and a '-' entry skips its file.
     */
    public static void verifyOriginals(File dir, Properties state) throws IOException {
        if (!"-".equals(state.getProperty("main")) && !state.getProperty("main").equals(fileSha256(new File(dir, "original.xml")))) throw new IOException("Original main verification failed; source preserved");
        if (!"-".equals(state.getProperty("backup")) && !state.getProperty("backup").equals(fileSha256(new File(dir, "original.xml.bak")))) throw new IOException("Original backup verification failed; source preserved");
    }

    /**
     * Scans raw characters, reading a tag at every '<', and stops at the first <string> whose name
     * attribute is the marker key. That element's text up to the next '<' is compared, without
     * unescaping, against expectedSource, and a null expectation accepts any value. Returns false
     * for a missing file or when no marker element appears.
     */
    public static boolean hasArchiveMarker(File file, String expectedSource) throws IOException {
        if (!file.isFile()) return false;
        try (Reader xml = openUtf8Reader(file)) {
            for (int ch; (ch = xml.read()) != -1;) {
                if (ch != '<') continue;
                String tag = readTag(xml);
                Matcher matcher = TAG_PATTERN.matcher(tag);
                if (!matcher.matches() || !matcher.group(1).equals("string")) continue;
                if (!"flutter.beltadex.homeArchive.v1".equals(parseAttributes(matcher.group(2)).get("name"))) continue;
                StringBuilder value = new StringBuilder();
                for (int next; (next = xml.read()) != -1 && next != '<';) {
                    // The length check runs before each append, so at most 129 characters are
                    // collected; a SHA-256 hex value has 64.
                    if (value.length() > 128) throw new IOException("Invalid migration marker");
                    value.append((char) next);
                }
                // Only the first marker element counts.
                return expectedSource == null || expectedSource.equals(value.toString());
            }
        }
        return false;
    }

    /**
     * The Properties.store output is built in memory first, so the state file is replaced in one
     * atomic write instead of being rewritten in place.
     */
    public final void saveState(File file, Properties state) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        state.store(output, "BeltaDex archive migration");
        writeAtomically(file, destination -> destination.write(output.toByteArray()));
    }

    public static Properties loadProperties(File file) throws IOException {
        // A file over 64 KiB is rejected before it is parsed.
        if (file.length() > 64L * 1024) throw new IOException("Oversized migration state");
        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(file)) { properties.load(input); }
        return properties;
    }

    /**
     * Parses the file with a platform SAX parser and hands events and errors to FlutterBlobHandler
     * along with expectedSource. The one-element array lets the handler leave behind a reader it
     * opened, which the finally block closes whether or not parsing succeeds. Every failure,
     * runtime ones included, comes out as a single IOException.
     */
    public final void verifySourceValues(File source, String expectedSource) throws IOException {
        final Reader[] blobReader = {null};
        FlutterBlobHandler handler = new FlutterBlobHandler(this, expectedSource, blobReader);
        try {
            try (Reader xml = openUtf8Reader(source)) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(false);
                XMLReader reader = factory.newSAXParser().getXMLReader();
                // External entities are switched off and the resolver throws, so no DOCTYPE
                // reference is fetched during the parse.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setEntityResolver((id, system) -> {
                    throw new IllegalStateException("Unsafe preference XML");
                });
                reader.setContentHandler(handler);
                reader.setErrorHandler(handler);
                reader.parse(new InputSource(xml));
            }
        } catch (Exception failure) {
            throw new IOException("Independent source-value verification failed", failure);
        } finally {
            Reader reader = blobReader[0];
            if (reader != null) reader.close();
        }
    }

    /**
     * A manifest holding only the header is valid. Each row needs five tab fields: a unique
     * encoded key, a relative path, a type of str, wire or list, a decimal size and a SHA-256. A
     * size that Long.parseLong rejects becomes an IOException.
     */
    public final void validateCurrentManifest(File current) throws IOException {
        File root = rootDir;
        if (!current.isFile() || current.length() > 8 * 1024 * 1024) throw new IOException("Missing/oversized CURRENT");
        Set<String> keys = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(current), StandardCharsets.UTF_8))) {
            if (!"BELTADEX_ARCHIVE_V1".equals(reader.readLine())) throw new IOException("CURRENT format");
            for (String line; (line = reader.readLine()) != null;) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5 || !keys.add(fields[0]) || !Arrays.asList("str", "wire", "list").contains(fields[2])) {
                    throw new IOException("CURRENT row");
                }
                // The canonical path must lie strictly under the canonical root, and the raw path
                // may neither start with '/' nor contain '..'. Together these keep a row from
                // naming a file outside rootDir, including through a symlink.
                File component = new File(root, fields[1]).getCanonicalFile();
                if (!component.getPath().startsWith(root.getCanonicalPath() + File.separator)
                        || fields[1].startsWith("/") || fields[1].contains("..") || !component.isFile()) {
                    throw new IOException("CURRENT path");
                }
                try {
                    // Size is compared first, so a file of the wrong length is rejected without
                    // hashing it.
                    if (component.length() != Long.parseLong(fields[3])
                            || !fileSha256(component).equals(fields[4])) throw new IOException("Archive component mismatch");
                } catch (NumberFormatException invalidSize) { throw new IOException(invalidSize); }
            }
        }
    }

    /**
     * The writer's bytes go to a sibling .tmp file through a digest stream. After fsync the temp
     * file is rehashed and must equal the digest of what was written; then Os.rename replaces the
     * target and the parent directory is synced. A failure before the rename leaves the target
     * untouched, and the next write to the same target truncates the leftover .tmp.
     */
    public final void writeAtomically(File file, StreamWriter writer) throws IOException {
        ensureDirectory(file.getParentFile());
        File temp = new File(file + ".tmp");
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
        try (FileOutputStream stream = new FileOutputStream(temp)) {
            writer.write(new DigestOutputStream(stream, digest));
            stream.flush();
            // getFD().sync() forces the data to storage before the rename makes it visible.
            stream.getFD().sync();
        }
        if (!hexEncode(digest.digest()).equals(fileSha256(temp))) throw new IOException("Written file changed");
        // Os.rename maps to POSIX rename, which replaces an existing target in one step.
        try { Os.rename(temp.getPath(), file.getPath()); }
        catch (Exception failure) { throw new IOException("Archive atomic replace failed", failure); }
        syncDirectory(file.getParentFile());
    }

    /**
     * Creates missing ancestors first by recursion, then this directory, syncing each parent after
     * a creation. A concurrent mkdir is tolerated, because a failed mkdir only counts when the
     * directory still does not exist.
     */
    public final void ensureDirectory(File directory) throws IOException {
        if (!directory.isDirectory()) {
            File parent = directory.getParentFile();
            if (parent != null) ensureDirectory(parent);
            if (!directory.mkdir() && !directory.isDirectory()) {
                throw new IOException("mkdir failed: " + directory);
            }
            if (parent != null) syncDirectory(parent);
        }
    }

    public final void syncDirectory(File directory) throws IOException {
        ArchiveStore.fsyncDirectory(directory);
    }

    /**
     * Does nothing for an absent file; after a successful delete the parent directory is synced.
     */
    public final void deleteIfExists(File file) throws IOException {
        if (!file.exists()) return;
        if (!file.delete()) throw new IOException("delete failed: " + file);
        syncDirectory(file.getParentFile());
    }

    /**
     * The source hash is taken before copying and compared with the finished destination. A source
     * modified during the copy therefore fails the call, after the destination has already been
     * replaced.
     */
    public final void copyFileVerified(File source, File destination) throws IOException {
        String sourceHash = fileSha256(source);
        writeAtomically(destination, output -> {
            try (InputStream input = new FileInputStream(source)) {
                byte[] buffer = new byte[64 * 1024];
                for (int count; (count = input.read(buffer)) >= 0;) output.write(buffer, 0, count);
            }
        });
        if (!sourceHash.equals(fileSha256(destination))) throw new IOException("Copy mismatch");
    }

    /**
     * Streams the preference XML once, copying the declaration, whitespace and unmanaged entries
     * to output as written and inserting the marker right after <map>. Each managed string value
     * is unescaped into blobs/<sha256 of key>-<sourceHash>.wire and becomes a row in rows instead
     * of being copied. Any text outside the map other than whitespace or a UTF-8 declaration, an
     * unknown element type, or a missing or duplicate name fails the whole call.
     */
    public final void writeSmallXml(File source, BufferedWriter output, ArrayList<String> rows, String sourceHash, String marker) throws IOException {
        File root = rootDir;
        try (PushbackReader xml = new PushbackReader(openUtf8Reader(source), 2)) {
            // map[0] is set once <map> is seen and map[1] once </map> is seen. Tags are allowed
            // only between them, apart from the declaration before <map>.
            boolean[] map = new boolean[2];
            Set<String> keys = new HashSet<>();
            for (int ch; (ch = xml.read()) != -1;) {
                if (ch != '<') {
                    if (!Character.isWhitespace(ch)) throw new IOException("XML outside map");
                    output.write(ch);
                    continue;
                }
                String tag = readTag(xml);
                if (!map[0] && tag.startsWith("<?xml ") && tag.endsWith("?>")) {
                    // Only the declaration's encoding is checked, lowercased so that 'UTF-8' and
                    // 'utf-8' both pass.
                    if (!tag.toLowerCase(Locale.ROOT).contains("encoding='utf-8'") && !tag.toLowerCase(Locale.ROOT).contains("encoding=\"utf-8\"")) {
                        throw new IOException("Only UTF8 XML supported");
                    }
                    output.write(tag);
                } else if (!map[0] && tag.equals("<map>")) {
                    output.write(tag);
                    output.write("\n<string name=\"flutter.beltadex.homeArchive.v1\">" + marker + "</string>\n");
                    map[0] = true;
                } else if (map[0] && !map[1] && tag.equals("</map>")) {
                    output.write(tag);
                    map[1] = true;
                } else if (!map[0] || map[1]) throw new IOException("Unexpected XML structure");
                else {
                    Matcher matcher = TAG_PATTERN.matcher(tag);
                    if (!matcher.matches()) throw new IOException("Unsupported XML tag");
                    String type = matcher.group(1);
                    if (!Arrays.asList("string", "set", "int", "long", "float", "boolean", "null").contains(type)) {
                        throw new IOException("Unknown preference type");
                    }
                    HashMap<String, String> attributes = parseAttributes(matcher.group(2));
                    String key = attributes.get("name");
                    if (key == null || !keys.add(key)) throw new IOException("Missing/duplicate key");
                    // An existing marker is left out of the copy, since the new one was already
                    // written after <map>. It must equal the marker being written, so an increment
                    // over a changed marker stops.
                    if (key.equals("flutter.beltadex.homeArchive.v1")) {
                        if (!type.equals("string") || !matcher.group(3).isEmpty()) throw new IOException("Invalid existing marker");
                        StringWriter value = new StringWriter();
                        unescapeXmlValue(xml, value);
                        if (!readTag(xml).equals("</string>") || !marker.equals(value.toString())) {
                            throw new IOException("Marker changed during increment");
                        }
                        continue;
                    }
                    // Managed values must be strings, so an int or set stored under a managed name
                    // ends the call.
                    boolean archived = key.startsWith("flutter.") && isManagedKey(key);
                    if (archived && !type.equals("string")) throw new IOException("Unsupported archive value type");
                    if (!archived) {
                        output.write(tag);
                        // Unmanaged values are copied raw, with their entities still escaped;
                        // self-closing tags have no content to copy.
                        if (!matcher.group(3).equals("/")) copyPreference(xml, output, type);
                        continue;
                    }
                    if (!matcher.group(3).isEmpty()) throw new IOException("Target cannot be self closing");
                    key = key.substring("flutter.".length());
                    // Blob names hash the key without its "flutter." prefix, so any key text,
                    // including '/', maps to a fixed-length file name.
                    String id = hexEncode(sha256(key.getBytes(StandardCharsets.UTF_8)));
                    File wire = new File(root, "blobs/" + id + "-" + sourceHash + ".wire");
                    writeAtomically(wire, blobOutput -> {
                        BufferedWriter blob = newUtf8Writer(blobOutput);
                        unescapeXmlValue(xml, blob);
                        blob.flush();
                        if (!readTag(xml).equals("</string>")) throw new IOException("Unknown element grammar");
                    });
                    String prefix;
                    try (BufferedReader blob = openUtf8Reader(wire)) {
                        char[] chars = new char[41];
                        int read = blob.read(chars);
                        prefix = read < 0 ? "" : new String(chars, 0, read);
                    }
                    // Learning-receipt values outside quarantine must begin with a fixed
                    // 41-character prefix and are typed wire; every other managed value is typed
                    // str.
                    if (key.contains("restoreHome.learningReceiptsV13") && !key.contains("quarantine")) {
                        if (!prefix.equals("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!")) {
                            throw new IOException("Unsupported legacy list encoding; source retained");
                        }
                        type = "wire";
                    } else {
                        type = "str";
                    }
                    // The row path is relative to rootDir and uses forward slashes, the form
                    // validateCurrentManifest resolves against rootDir. A row holds the encoded
                    // key, the path, the type, the byte length and the hash, separated by tabs.
                    String relative = wire.getPath().substring(root.getPath().length() + 1).replace('\\', '/');
                    rows.add(base64UrlEncode(key.getBytes(StandardCharsets.UTF_8)) + "\t" + relative + "\t" + type + "\t" + wire.length() + "\t" + fileSha256(wire));
                }
            }
            // A file that ends before </map> fails, even when every element read so far was valid.
            if (!map[0] || !map[1]) throw new IOException("Incomplete XML map");
        }
    }

    /**
     * Scans every tag for a name attribute that is a managed "flutter." key and stops at the first
     * one. A missing file yields false, the same result as a file that still has managed keys.
     */
    public static boolean hasNoManagedEntries(File file) throws IOException {
        if (!file.isFile()) return false;
        try (Reader input = openUtf8Reader(file)) {
            for (int ch; (ch = input.read()) != -1;) {
                if (ch != '<') continue;
                Matcher matcher = TAG_PATTERN.matcher(readTag(input));
                if (!matcher.matches()) continue;
                String key = parseAttributes(matcher.group(2)).get("name");
                if (key != null && key.startsWith("flutter.") && isManagedKey(key)) return false;
            }
        }
        return true;
    }

    /**
     * The optional "flutter." prefix is removed, and account_snapshot_v2 keys are managed
     * outright. An account-scoped key is cut to the text after the first marker found, trying the
     * markers in the listed order rather than by position, and the remainder is matched against
     * the fixed list. Example: "v14.account.local-state.u1.homeProgress.snapshotV2" is cut at
     * ".homeProgress." to "homeProgress.snapshotV2", which is listed.
     */
    public static boolean isManagedKey(String value) {
        if (value.startsWith("flutter.")) value = value.substring("flutter.".length());
        if (value.startsWith("account_snapshot_v2.")) return true;
        if (value.startsWith("v14.account.local-state.")) {
            int index = value.indexOf(".homeProgress.");
            if (index < 0) index = value.indexOf(".restoreHome.learningReceiptsV13");
            if (index < 0) index = value.indexOf(".v14.cloud.localHomeSnapshot");
            if (index < 0) index = value.indexOf(".v14.cloud.invalidHomeSnapshot");
            if (index < 0) index = value.indexOf(".v14.cloud.pendingSync");
            if (index < 0) index = value.indexOf(".v14.cloud.quarantinedPending");
            if (index < 0) index = value.indexOf(".v14.cloud.cachedSnapshot");
            if (index < 0) index = value.indexOf(".account_snapshot_v2.");
            if (index < 0) return false;
            value = value.substring(index + 1);
        }
        return value.equals("homeProgress.snapshotV2")
                || value.equals("homeProgress.backupV2")
                || value.equals("homeProgress.journalV2")
                || value.startsWith("homeProgress.quarantine.snapshotV2")
                || value.startsWith("homeProgress.quarantine.backupV2")
                || value.startsWith("homeProgress.quarantine.journalV2")
                || value.startsWith("homeProgress.retainedRecoveryBackup.v14")
                || value.startsWith("homeProgress.retainedRecoveryPlan.v14")
                || value.equals("v14.cloud.localHomeSnapshot")
                || value.startsWith("v14.cloud.localHomeSnapshot.")
                || value.equals("v14.cloud.invalidHomeSnapshot")
                || value.startsWith("v14.cloud.invalidHomeSnapshot.")
                || value.equals("v14.cloud.pendingSync")
                || value.startsWith("v14.cloud.pendingSync.")
                || value.equals("v14.cloud.quarantinedPending")
                || value.startsWith("v14.cloud.quarantinedPending.")
                || value.equals("v14.cloud.cachedSnapshot")
                || value.startsWith("v14.cloud.cachedSnapshot.")
                || value.startsWith("account_snapshot_v2.")
                || value.equals("restoreHome.learningReceiptsV13")
                || value.startsWith("restoreHome.learningReceiptsV13.quarantine.");
    }

    /**
     * Expects the opening '<' to be consumed already and puts it back at the front. A '>' inside
     * single or double quotes does not end the tag, so <string name='a>b'> is read whole. Tags
     * over 64 KiB and input that ends mid-tag raise IOException.
     */
    public static String readTag(Reader input) throws IOException {
        StringBuilder tag = new StringBuilder().append('<');
        char quote = 0;
        for (int ch; (ch = input.read()) != -1;) {
            tag.append((char) ch);
            if (tag.length() > 64 * 1024) throw new IOException("Oversized XML tag");
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"') quote = (char) ch;
            else if (ch == '>') return tag.toString();
        }
        throw new IOException("Truncated tag");
    }

    /**
     * Copies an element body after its open tag. For a set that is a sequence of <string> children
     * up to </set>, with any text between them copied; for other types it is the text up to the
     * matching close tag. Text is copied unchanged, entities included, since it goes back into
     * XML.
     */
    public static void copyPreference(PushbackReader input, BufferedWriter output, String type) throws IOException {
        if (type.equals("set")) for (;;) {
            copyUntilTag(input, output);
            String child = readTag(input);
            output.write(child);
            if (child.equals("</set>")) return;
            if (!child.equals("<string>")) throw new IOException("Unknown set grammar");
            copyUntilTag(input, output);
            child = readTag(input);
            if (!child.equals("</string>")) throw new IOException("Invalid set string");
            output.write(child);
        }
        else {
            copyUntilTag(input, output);
            String close = readTag(input);
            if (!close.equals("</" + type + ">")) throw new IOException("Unknown element grammar");
            output.write(close);
        }
    }

    /**
     * Consumes the '<' that ends the text without writing it; the caller's readTag adds it back.
     */
    public static void copyUntilTag(PushbackReader input, BufferedWriter output) throws IOException {
        for (int ch; (ch = input.read()) != -1;) {
            if (ch == '<') return;
            output.write(ch);
        }
        throw new IOException("Unterminated element");
    }

    /**
     * Writes decoded text up to the next '<', which is consumed; readTag adds it back. Entity
     * bodies longer than 16 characters, or with no ';', are rejected.
     */
    public static void unescapeXmlValue(PushbackReader input, Writer output) throws IOException {
        for (int ch; (ch = input.read()) != -1;) {
            if (ch == '<') return;
            else if (ch == '&') {
                StringBuilder entity = new StringBuilder();
                int entityCharacter;
                while ((entityCharacter = input.read()) != -1 && entityCharacter != ';') {
                    entity.append((char) entityCharacter);
                    if (entity.length() > 16) throw new IOException("Unknown entity");
                }
                if (entityCharacter != ';') throw new IOException("Truncated entity");
                switch (entity.toString()) {
                    case "gt": output.write('>'); break;
                    case "lt": output.write('<'); break;
                    case "amp": output.write('&'); break;
                    case "apos": output.write('\''); break;
                    case "quot": output.write('"'); break;
                    default:
                        try {
                            String name = entity.toString();
                            int codePoint = name.startsWith("#x") ? Integer.parseInt(name.substring(2), 16)
                                    : name.startsWith("#") ? Integer.parseInt(name.substring(1)) : -1;
                            // NUL, surrogate halves and out-of-range numbers are rejected. For
                            // example, "&#x41;" and "&#65;" both give 'A'.
                            if (!Character.isValidCodePoint(codePoint) || codePoint == 0
                                    || codePoint >= 0xD800 && codePoint <= 0xDFFF) throw new NumberFormatException();
                            output.write(Character.toChars(codePoint));
                        } catch (NumberFormatException invalid) { throw new IOException("Unknown entity"); }
                }
            }
            else if (ch == '\r') {
                // CR and CRLF both become LF, as in XML line-end handling, so "a\r\nb" yields
                // "a\nb". A character after the CR that is not LF is pushed back and processed
                // next.
                output.write('\n');
                int next = input.read();
                if (next != '\n' && next != -1) input.unread(next);
            } else output.write(ch);
        }
        throw new IOException("Truncated string");
    }

    /**
     * The whole attribute text must consist of ATTRIBUTE_PATTERN matches separated only by
     * whitespace, and a repeated name fails. Each value is unescaped by feeding it with a trailing
     * '<', the end marker that unescapeXmlValue needs.
     */
    public static HashMap<String, String> parseAttributes(String value) throws IOException {
        HashMap<String, String> result = new HashMap<>();
        Matcher matcher = ATTRIBUTE_PATTERN.matcher(value);
        int position = 0;
        while (matcher.find()) {
            if (!value.substring(position, matcher.start()).trim().isEmpty()) throw new IOException("Unknown attribute grammar");
            String entity = matcher.group(3);
            StringWriter output = new StringWriter();
            unescapeXmlValue(new PushbackReader(new StringReader(entity + "<"), 1), output);
            if (result.put(matcher.group(1), output.toString()) != null) throw new IOException("Unknown attribute grammar");
            position = matcher.end();
        }
        if (!value.substring(position).trim().isEmpty()) throw new IOException("Unknown attribute grammar");
        return result;
    }

    /**
     * The decoder reports malformed or unmappable bytes as an exception instead of replacing them,
     * so corrupt input stops the scan rather than producing altered text.
     */
    public static BufferedReader openUtf8Reader(File file) throws FileNotFoundException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)), 64 * 1024);
    }

    /**
     * Callers flush this writer but never close it; the stream underneath is closed by
     * writeAtomically's try-with-resources.
     */
    public static java.io.BufferedWriter newUtf8Writer(DigestOutputStream output) {
        return new java.io.BufferedWriter(new OutputStreamWriter(new NonClosingOutputStream(output),
                StandardCharsets.UTF_8), 64 * 1024);
    }

    /**
     * Uses the URL-safe alphabet with no padding. The single byte 'A' (65) emits index 65>>>2 = 16
     * ('Q') and leaves 2 bits. The tail (65<<4) & 63 = 16 adds another 'Q', so "A" encodes as
     * "QQ", which the decoder in prepareIncrement turns back into "A".
     */
    public static String base64UrlEncode(byte[] value) {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder output = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte current : value) {
            buffer = buffer << 8 | current & 0xFF;
            for (bits += 8; bits >= 6;) output.append(alphabet.charAt(buffer >>> (bits -= 6) & 0x3F));
        }
        if (bits > 0) output.append(alphabet.charAt(buffer << (6 - bits) & 0x3F));
        return output.toString();
    }

    /**
     * Streams the whole file in 64 KiB chunks and returns 64 lowercase hex digits, the form that
     * every state and manifest check compares.
     */
    public static String fileSha256(File file) throws IOException {
        MessageDigest digest; try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
        try (InputStream input = new BufferedInputStream(new FileInputStream(file), 64 * 1024)) {
            byte[] buffer = new byte[64 * 1024];
            for (int count; (count = input.read(buffer)) >= 0;) digest.update(buffer, 0, count);
        }
        return hexEncode(digest.digest());
    }

    private static byte[] sha256(byte[] value) {
        try { return MessageDigest.getInstance("SHA-256").digest(value); }
        catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    /**
     * Two zero-padded lowercase digits per byte, so a 32-byte digest always gives 64 characters.
     */
    public static String hexEncode(byte[] hash) {
        StringBuilder value = new StringBuilder();
        for (byte current : hash) value.append(String.format(Locale.ROOT, "%02x", current & 0xFF));
        return value.toString();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable leaves unchanged. The
        // RuntimeException return type only lets callers write throw, which keeps flow analysis
        // satisfied.
        throw (T) thrown;
    }
}
