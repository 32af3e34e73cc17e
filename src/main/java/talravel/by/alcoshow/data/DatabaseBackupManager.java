/*
 * Backs up and restores two things through one zip archive at a content Uri. The database file
 * "employers_database" is stored as the entry database.db, and the tree under fsdk/faces in the
 * app data directory is stored under faces/. Both public methods close the shared database first,
 * return a boolean and log any exception instead of throwing it. Import reads the archive twice:
 * once in holdsEntry to validate it before anything is deleted, then again from the start to
 * extract. Extraction needs database.db to come before the faces entries, because unzipFile
 * consumes every entry up to and including it.
 */
package talravel.by.alcoshow.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kotlin.ExceptionsKt;
import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DatabaseBackupManager {

    // Same as Kotlin's DEFAULT_BUFFER_SIZE.
    private static final int COPY_BUFFER_SIZE = 8192;

    /**
     * Used for the content resolver, the database path and the data directory.
     */
    private final Context context;

    public DatabaseBackupManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }


    /**
     * Writes one file as one entry. The input stream is closed on both paths through closeFinally,
     * and on failure the original exception propagates with any close error attached as
     * suppressed.
     */
    private final void zipFile(ZipOutputStream zipOut, File sourceFile, String entryName) throws IOException {
        FileInputStream fis = new FileInputStream(sourceFile);
        try {
            zipOut.putNextEntry(new ZipEntry(entryName));
            ByteStreamsKt.copyTo(fis, zipOut, COPY_BUFFER_SIZE);
            zipOut.closeEntry();
            Unit unit = Unit.INSTANCE;
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(fis, th);
            }
        }
        // Normal path: closes the input once the entry has been written.
        CloseableKt.closeFinally(fis, null);
    }

    // Skips entries until the expected one is reached and writes it to the destination file.
    private final void unzipFile(ZipInputStream zipIn, File destinationFile, String expectedEntryName) throws IOException {
        ZipEntry entry;
        boolean found = false;
        ZipEntry nextEntry = zipIn.getNextEntry();
        while (true) {
            entry = nextEntry;
            if (entry == null) {
                break;
            } else if (Intrinsics.areEqual(entry.getName(), expectedEntryName)) {
                found = true;
                break;
            } else {
                // Entries ahead of the expected one are discarded, not extracted. If a faces/
                // entry came before database.db, it would be lost to the unzipFolder call that
                // follows.
                zipIn.closeEntry();
                nextEntry = zipIn.getNextEntry();
            }
        }
        // If the name never appears, the stream is left at its end and no file is written. The
        // following unzipFolder then finds no entries.
        if (found) {
            FileOutputStream fos = new FileOutputStream(destinationFile);
            try {
                ByteStreamsKt.copyTo(zipIn, fos, COPY_BUFFER_SIZE);
                zipIn.closeEntry();
                Unit unit = Unit.INSTANCE;
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(fos, th);
                }
            }
            CloseableKt.closeFinally(fos, null);
        }
    }

    /**
     * Recurses depth-first, building entry names as basePath plus the relative path with '/'
     * separators; for example, fsdk/faces/a/b.dat becomes faces/a/b.dat. Folders get no entries of
     * their own, so empty folders are not stored.
     */
    private final void zipFolder(ZipOutputStream zipOut, File folder, String basePath) throws IOException {
        File[] files = folder.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read; nothing is
        // added in that case.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String entryPath = basePath + file.getName();

            if (file.isDirectory()) {
                zipFolder(zipOut, file, entryPath + "/");
            } else {
                zipFile(zipOut, file, entryPath);
            }
        }
    }

    // Extracts every remaining entry under the given prefix into the destination folder.
    private final void unzipFolder(ZipInputStream zipIn, File destinationFolder, String expectedBasePath) throws IOException {
        ZipEntry entry = zipIn.getNextEntry();
        while (true) {
            ZipEntry current = entry;
            if (current != null) {
                // Entries outside the prefix are skipped, and the prefix match is case-sensitive
                // because ignoreCase is false.
                if (StringsKt.startsWith(current.getName(), expectedBasePath, false)) {
                    // Example: faces/x/y.dat becomes x/y.dat under destinationFolder.
                    String relativePath = StringsKt.removePrefix(current.getName(), expectedBasePath);
                    File newFile = new File(destinationFolder, relativePath);

                    // An entry whose name resolves outside the destination, such as faces/../../x,
                    // is skipped rather than treated as an error.
                    if (!isInsideFolder(destinationFolder, newFile)) {
                        zipIn.closeEntry();
                        entry = zipIn.getNextEntry();
                        continue;
                    }

                    if (current.isDirectory()) {
                        newFile.mkdirs();
                    } else {
                        // Parent folders are created here because zipFolder stores only file
                        // entries, never directory entries.
                        File parent = newFile.getParentFile();
                        if (parent != null) {
                            parent.mkdirs();
                        }
                        FileOutputStream fos = new FileOutputStream(newFile);
                        try {
                            ByteStreamsKt.copyTo(zipIn, fos, COPY_BUFFER_SIZE);
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } finally {
                                CloseableKt.closeFinally(fos, th);
                            }
                        }
                        CloseableKt.closeFinally(fos, null);
                    }
                }
                // Reached both after extracting a matching entry and after skipping a non-matching
                // one.
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            } else {
                return;
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The separator suffix stops a sibling such
     * as /data/faces2/x from matching the base /data/faces.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    // Reads every entry to its end, so a damaged archive throws here; true if one has this name.
    private final boolean holdsEntry(Uri uri, String entryName) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        // A Uri the resolver cannot open counts as lacking the entry, so import refuses it.
        if (inputStream == null) {
            return false;
        }
        boolean found = false;
        try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream))) {
            for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
                // Using |= keeps reading after a match, and a repeated name still counts as found.
                found |= entry.getName().equals(entryName);
                zipIn.closeEntry();
            }
        }
        return found;
    }

    /**
     * Returns true only if every step completes without an exception; a null output stream from
     * the resolver gives false.
     */
    public final boolean exportAllToZip(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        try {
            // The database is closed before its file is read. Only the main file goes into the
            // archive, not its -wal or -shm side files.
            EmployersDatabase.Companion.getDatabase(context).close();

            OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
            if (outputStream == null) {
                return false;
            }
            try {
                ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(outputStream));
                try {
                    File dbFile = context.getDatabasePath("employers_database");
                    Intrinsics.checkNotNull(dbFile);
                    zipFile(zipOut, dbFile, "database.db");

                    // If the faces folder is absent, the archive holds only database.db.
                    File facesFolder = new File(context.getDataDir(), "fsdk/faces");
                    if (facesFolder.exists()) {
                        zipFolder(zipOut, facesFolder, "faces/");
                    }

                    Unit unit = Unit.INSTANCE;
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        CloseableKt.closeFinally(zipOut, th);
                    }
                }
                // Closing the zip stream writes the archive's central directory and then closes
                // the wrapped streams. The later close of outputStream acts on a stream that is
                // already closed.
                CloseableKt.closeFinally(zipOut, null);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(outputStream, th);
                }
            }
            Unit unit2 = Unit.INSTANCE;
            CloseableKt.closeFinally(outputStream, null);
            return true;
        } catch (Exception e) {
            // Any failure, including I/O and SecurityException from the resolver, is logged and
            // reported as false.
            Log.e("DDD1", ExceptionsKt.stackTraceToString(e));
            return false;
        }
    }

    /**
     * The archive is read through once before anything is deleted: one that cannot be opened, is
     * not a zip, fails while reading or lacks "database.db" is refused and the existing data stays.
     */
    public final boolean importAllFromZip(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        try {
            // Validation happens before any deletion, so a rejected archive leaves the current
            // data untouched.
            if (!holdsEntry(uri, "database.db")) {
                return false;
            }
            File facesFolder = new File(context.getDataDir(), "fsdk/faces");
            File dbFile = context.getDatabasePath("employers_database");
            // The write-ahead log and shared-memory files sit beside the database. Deleting them
            // together keeps an old log from being applied to the restored file.
            File walFile = new File(dbFile.getParent(), "employers_database-wal");
            File shmFile = new File(dbFile.getParent(), "employers_database-shm");

            // Closed before the files below are deleted and replaced.
            EmployersDatabase.Companion.getDatabase(context).close();

            // The whole faces folder is removed, so after import only the faces present in the
            // archive remain.
            if (facesFolder.exists()) {
                FilesKt.deleteRecursively(facesFolder);
            }

            if (dbFile.exists()) {
                dbFile.delete();
            }
            if (walFile.exists()) {
                walFile.delete();
            }
            if (shmFile.exists()) {
                shmFile.delete();
            }

            // The Uri is opened a second time because the first pass consumed its earlier stream.
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return false;
            }
            try {
                ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream));
                try {
                    Intrinsics.checkNotNull(dbFile);
                    unzipFile(zipIn, dbFile, "database.db");

                    // Continues from the position just after database.db, since a ZipInputStream
                    // cannot rewind.
                    unzipFolder(zipIn, facesFolder, "faces/");

                    Unit unit = Unit.INSTANCE;
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        CloseableKt.closeFinally(zipIn, th);
                    }
                }
                CloseableKt.closeFinally(zipIn, null);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(inputStream, th);
                }
            }
            Unit unit2 = Unit.INSTANCE;
            CloseableKt.closeFinally(inputStream, null);
            return true;
        } catch (Exception e) {
            Log.e("DDD1", ExceptionsKt.stackTraceToString(e));
            return false;
        }
    }
}
