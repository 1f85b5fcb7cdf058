/*
 * Manages the app's on-device storage tree: it resolves and caches a root under the privotia path,
 * creates the cache, catalog, zip and EPG folders on demand, and removes files that the playlist
 * Cache no longer lists. Cleanup runs through deleteAllInvalidEntries, which first has Cache drop
 * invalid entries. It then walks the root with checkDir, asking entryExistsInDB about each
 * root-relative path, and finally prunes the zip cache against the ad zip names and the EPG folder
 * against the current EPG file. Recursive helpers count, copy and verify a file tree, reporting
 * byte progress for a storage change. The static root and rootFileName fields are shared state
 * that is reset whenever the privotia path no longer appears in them.
 */
package tv.privotia.android.controller;

import android.content.Context;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.api.epg.EpgManager;
import tv.privotia.android.core.sdcard.ChangeSdCardService;
import tv.privotia.android.gui.App;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.playlist.data.Slot;
import tv.privotia.android.util.ChangeSdCard;
import tv.privotia.android.util.download.RandomAccessFileOutputStream;
import tv.privotia.android.util.fabric.CrashlyticsHelper;

/**
 * Static helpers for the app's storage tree: the root is the privotia path plus the data dir, and
 * files there are removed when the DB no longer lists them.
 */
public class FileSystemController {

    /**
     * Cached storage root, made of the privotia path plus the data dir; createRoot sets it, and
     * getRoot clears it when the privotia path changes.
     */
    public static String root = null;
    /**
     * Cached copy of the root for getRootFileName, reset by the same privotia path test.
     */
    public static String rootFileName = null;
    public static String TAG = FileSystemController.class.getSimpleName();

    /**
     * Probe file that canWriteToStorage creates and then removes in the root.
     */
    public static final String CAN_WRITE_TO_STORAGE_TEST_FILE_NAME = "canWriteToStorage.test";

    /**
     * getCacheDir puts this folder directly under the privotia path, while checkDir skips a folder
     * of this name directly under the root.
     */
    public static final String CACHE_DIR = "cache/";
    /**
     * These paths are built once when the class loads, so AppConfiguration must already return the
     * short name by then. They already hold the data dir, so callers only prefix the privotia path.
     */
    public static final String CATALOG_CACHE_DIR = getDataDir() + "catalog/";
    public static final String ZIP_CACHE_DIR = getDataDir() + "zipcache/";
    public static final String EPG_CACHE_DIR = getDataDir() + "epgcache/";
    public static final String LOCAL_LANDING_PAGE_CACHE_DIR = getDataDir() + "dmlplab/";

    /**
     * Total bytes of the filesystem holding path, computed as block count times block size; any
     * failure, such as a path StatFs rejects, yields 0.
     */
    @SuppressWarnings("deprecation")
    public static long getTotalSize(final String path) {
        try {
            final StatFs fs = new StatFs(path);

            // The long cast makes the multiplication 64-bit, so large volumes do not overflow int.
            return fs.getBlockCount() * (long) fs.getBlockSize();
        } catch (final Exception e) {
            return 0;
        }
    }

    /**
     * Counts only the blocks available to the app, otherwise like getTotalSize; any failure yields
     * 0.
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableSize(final String path) {
        try {
            final StatFs fs = new StatFs(path);

            return fs.getAvailableBlocks() * (long) fs.getBlockSize();
        } catch (final Exception e) {
            return 0;
        }
    }

    /**
     * Suggests a minimum storage reserve in megabytes: 20 percent of the root's total size, capped
     * at half of the space now available. For example, 32000 MB total and 6000 MB available give
     * bySize 6400 and byAvailable 3000, so 3000 is returned.
     */
    public static int calcDefaultMinStorage() {
        int bySize = 0;
        final File dir;
        try {
            dir = new File(getRoot());
            final long total = getTotalSize(dir.getPath());
            if (total > 0) {
                // Converts to whole megabytes before taking 20 percent, so 16 GiB total is 16384
                // MB and gives 16384 * 20 / 100 = 3276.
                bySize = (int) (getTotalSize(dir.getPath()) / (1024 * 1024)) * 20 / 100;
            }
        } catch (final Exception e) {
            // If the root path cannot be resolved, the method returns 0.
            return 0;
        }

        int byAvailable = 0;
        try {
            final long available = getAvailableSize(dir.getPath());
            if (available > 0) {
                // Dividing the bytes by 2 MiB gives half of the available megabytes.
                byAvailable = (int) (getAvailableSize(dir.getPath()) / (2048 * 1024));
            }

            // Available space lowers the result only when it is the smaller value; with 0
            // available, byAvailable stays 0 and any positive bySize is replaced by 0.
            if (bySize > byAvailable) {
                return byAvailable;
            }
        } catch (final Exception e) {
            /* Exception */
        }

        return bySize;
    }

    /** Checks whether a test file can be created in the storage root; checked at most once an hour. */
    public static boolean canWriteToStorage() {
        // Within the hour after a check, calls return true without touching the disk.
        if (App.isWriteToStorageChecked()) {
            return true;
        }
        // The check is marked done before probing, so a failed probe also suppresses rechecks for
        // the same window.
        App.setWriteToStorageChecked();

        final File rootDir = new File(getRoot());
        final File testFile = new File(rootDir, CAN_WRITE_TO_STORAGE_TEST_FILE_NAME);
        // A leftover probe file counts as writable only if it can be deleted.
        if (testFile.exists()) {
            return testFile.delete();
        } else {
            boolean canWriteFile = true;
            try {
                // If createNewFile returns false, canWriteFile stays true; only an IOException
                // reports that the storage cannot be written.
                if (testFile.createNewFile()) {
                    testFile.delete();
                }
            } catch (final IOException e) {
                canWriteFile = false;
            }
            return canWriteFile;
        }
    }

    /** Check the storage directory and delete entries that are not in the DB */
    public static void checkDir(final String path, final File dir, final boolean copyFile) {
        // check only if is folder
        if (!dir.isDirectory()) {
            return;
        }

        try {
            // Directory paths have no trailing slash, so one is appended to match getRoot() plus
            // CACHE_DIR, which end in '/'.
            if ((FileSystemController.getRoot() + FileSystemController.CACHE_DIR).equals(dir.getPath() + '/')) {
                return;
            }

            // getZipCacheDir and getEpgCacheDir create their folders when absent, so these
            // comparisons can create them as a side effect.
            final String zipCachePath = FileSystemController.getZipCacheDir().getAbsolutePath();
            if (zipCachePath.equals(dir.getPath())) {
                // found the zip cache dir, ignore it.
                final String msg = "checkDir, ignore Zip Cache Dir: " + zipCachePath;
                return;
            }

            final String epgCachePath = FileSystemController.getEpgCacheDir().getAbsolutePath();
            if (epgCachePath.equals(dir.getPath())) {
                // found the epg cache dir, ignore it.
                final String msg = "checkDir, ignore Epg Cache Dir: " + zipCachePath;
                return;
            }

            // If dir.list() returns null, the loop throws and the outer catch ends this scan
            // without deleting anything more.
            final String[] children = dir.list();

            for (final String child : children) {
                // childFile is the path on disk, while newPath is the root-relative path stored in
                // the DB; for example, path "videos" and child "a.mp4" give "videos/a.mp4", and an
                // empty path gives just "a.mp4".
                final String childFile = dir.getPath() + '/' + child;
                final File file = new File(childFile);

                // entry + '/' + file
                final String newPath = path.endsWith("/") || path.length() == 0 ? path + child : path + '/' + child;

                // A folder the DB does not list is scanned recursively, and the folder itself is
                // deleted only when copyFile is true; a folder the DB does list is kept and not
                // entered.
                if (file.isDirectory() && !FileSystemController.entryExistsInDB(newPath)) {
                    checkDir(newPath, file, copyFile);
                    if (copyFile) {
                        try {
                            final String msg = "checkDir(1), delete file: " + file.getAbsolutePath();
                            file.delete();
                        } catch (final Exception e) {
                            /* ignore */
                        }
                    }
                } else if (!FileSystemController.entryExistsInDB(newPath)) {
                    // A file the DB does not list is deleted, and any failure to delete it is
                    // ignored.
                    try {
                        final String msg = "checkDir(2), delete file: " + file.getAbsolutePath();
                        file.delete();
                    } catch (final Exception e) {
                        /* ignore */
                    }
                }
            }
        } catch (final Exception e) {
            /* ignore */
        }
    }

    /**
     * Prunes the "r" subfolder of the zip cache: plain files are deleted, and so is every
     * subfolder whose path does not end with one of the ad zip names from Cache, together with its
     * contents.
     */
    public static void checkZipCacheDirs() {
        final File file0 = new File(getZipCacheDir(), "r");
        // listFiles returns null when the "r" folder is missing, and the null check below handles
        // that case.
        final File[] children = file0.listFiles();
        final List<String> adZipNames = Cache.getAllAdZipNames();

        if (children != null) {
            for (final File file : children) {

                final String msg = "check Zip Cache Dir: " + file;

                if (file.isFile() || isZipCacheDirUnused(file, adZipNames)) {
                    String deleteMsg = "delete Zip Cache Dir: " + file;
                    deleteAllFiles(file);
                }
            }
        }
    }

    /**
     * When the configuration has EPG, deletes every file in the EPG cache folder except the one
     * whose name equals EpgManager's current EPG file.
     */
    public static void checkEpgCache() {
        if (!AppConfiguration.getInstance().hasEgp()) {
            return;
        }
        final File[] children = getEpgCacheDir().listFiles();
        final String egbName = EpgManager.getInstance().getEpgFile().getName();
        if (children != null) {
            for (final File file : children) {
                if (!file.getName().equals(egbName)) {
                    final String msg = "delete old EPG File: " + file.getName();
                    file.delete();
                }
            }
        }
    }

    /**
     * Matches by path suffix, so a folder is kept if its absolute path ends with any ad zip name;
     * an empty list marks every folder as unused.
     */
    public static boolean isZipCacheDirUnused(final File file, final List<String> adZipNames) {
        final String absolutePath = file.getAbsolutePath();
        for (final String s : adZipNames) {
            if (absolutePath.endsWith(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies src to dst, retrying the transfer once if it fails.
     */
    static public void copyFile(final File src, final File dst) throws IOException {
        final String msg = "copyFile: " + src.getName();

        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel;
        try {
            // If dst cannot be opened, the already open source channel is closed before the
            // exception is rethrown.
            outChannel = new FileOutputStream(dst).getChannel();
        } catch (final IOException e) {
            inChannel.close();
            throw e;
        }

        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (final IOException e) {
            // After a failed transfer, both channels are closed, any partial dst is deleted, and
            // fresh channels repeat the transfer once; a second failure propagates from here.
            inChannel.close();
            outChannel.close();
            if (dst.exists()) {
                if (!dst.delete()) {
                    throw new IOException("copyFile: Cant delete file");
                }
            }

            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();

            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            outChannel.close();
        }

        // transferTo may move fewer bytes than requested, so the lengths are compared and a
        // mismatch is reported as an IOException.
        if (src.length() != dst.length()) {
            throw new IOException("copyFile: Wrong file size");
        }
    }

    /**
     * Running totals filled by countFilesToCopy: the number of non-directory files and the sum of
     * their lengths in bytes.
     */
    public static class CopyInfo {

        public int filesCount = 0;

        public long filesSize = 0l;

    }

    /**
     * Walks src depth-first and adds each non-directory to copyInfo; a null src or a folder that
     * cannot be listed adds nothing.
     */
    public static void countFilesToCopy(final File src, final CopyInfo copyInfo) {
        if (src == null) {
            return;
        }

        if (src.isDirectory()) {
            final String[] contents = src.list();
            if (contents != null) {
                for (final String content : contents) {
                    final File srcChild = new File(src.getPath(), content);

                    countFilesToCopy(srcChild, copyInfo);
                }
            }
        } else {
            copyInfo.filesCount++;
            copyInfo.filesSize += src.length();
        }
    }

    /**
     * Recursively copies src into dst and returns the running byte count: current comes in, each
     * copied file's length is added, and the new value is passed on to later siblings. For
     * example, with current 0 and files of 100 and 250 bytes, the call returns 350. total is used
     * only for the progress update.
     */
    static public long copyFiles(final File src, final File dst, long current, final long total, final boolean isDownload) throws IOException {
        if (src == null) {
            return current;
        }
        if (dst == null) {
            return current;
        }

        if (src.isDirectory()) {
            // Creates the target folder, including its parents, before its children are copied
            // into it.
            dst.mkdirs();
            final String[] contents = src.list();
            if (contents != null) {
                for (final String content : contents) {
                    final File srcChild = new File(src.getPath(), content);
                    final File dstChild = new File(dst.getPath(), content);

                    current = copyFiles(srcChild, dstChild, current, total, isDownload);
                }
            }
        } else {
            copyFile(src, dst);
            current += src.length();

            // Progress is pushed only when ChangeSdCardService.buildNotifiaction returns true for
            // the new byte count.
            if (ChangeSdCardService.buildNotifiaction(current, isDownload)) {
                ChangeSdCard.updateProgress(current, total);
            }
        }
        return current;
    }

    /**
     * Decides whether a root-relative path is kept. With no Entry the result is false, and with an
     * Entry but no Clip it is true. Otherwise the clip must not be deleted and the entry's manual
     * download state must not be 1; if both hold and the clip's slot is all-activated, the entry's
     * download state must also be non-zero.
     */
    public static boolean entryExistsInDB(final String localUrl) {
        final Entry entry = Cache.getEntry(localUrl);
        if (entry != null) {
            final Clip clip = Cache.getClipFromEntryId(localUrl);
            if (clip != null) {
                final boolean isFinished = !clip.isDeleted() && entry.getManualDownloadState() != 1;
                if (isFinished && clip.getSlot() != null && clip.getSlot().isAllactivated()) {
                    return entry.getDownloadState() != 0;
                }
                return isFinished;
            } else {
                return true;
            }
        }
        return false;
    }

    public static boolean entryExistsOnFS(final String localUrl) {
        // Builds the same path that the root holds: privotia path, then data dir, then localUrl.
        final File file = new File(Cache.getProps().getPrivotiaPath() + FileSystemController.getDataDir() + localUrl);
        return file.exists();
    }

    /**
     * Asks Cache to drop the first invalid clip of slot, then deletes that clip's file under the
     * root. Returns true whenever Cache reported a path, even if no file existed.
     */
    public static boolean deleteOneInvalidSlotEntries(final Slot slot) {
        final String entryPath = Cache.deleteFirstInvalidClipOfSlot(slot);
        if (entryPath != null) {
            final File file = new File(FileSystemController.getRoot() + entryPath);
            try {
                if (file.exists()) {
                    final String msg = "deleteOneInvalidSlotEntries: " + file.getAbsolutePath();
                    file.delete();
                }
            } catch (final Exception e) {
                /* ignore */
            }
        }
        return entryPath != null;
    }

    /**
     * The DB is cleaned first, so the checkDir walk that follows also removes files whose entries
     * were just dropped; the zip and EPG caches are pruned after that.
     */
    public static void deleteAllInvalidEntries(final boolean flag) {
        Cache.deleteAllInvalidEntries(flag);
        FileSystemController.checkDir("", new File(FileSystemController.getRoot()), false);
        FileSystemController.checkZipCacheDirs();
        FileSystemController.checkEpgCache();
    }

    /**
     * Does not target the clip's own file: for any non-null clip it rescans the whole root,
     * removing files the DB no longer lists but keeping folders.
     */
    public static synchronized void deleteClipFile(final Clip clip) {
        if (clip != null) {
            FileSystemController.checkDir("", new File(FileSystemController.getRoot()), false);
        }
    }

    /**
     * Sums file lengths below dir recursively; a missing folder, or one that cannot be listed,
     * counts as 0.
     */
    static public long getSizeOfDir(final File dir) {
        long count = 0;

        if (dir.exists()) {
            final File[] files = dir.listFiles();
            for (final File file : files != null ? files : new File[0]) {
                if (file.isDirectory()) {
                    count += getSizeOfDir(file);
                } else {
                    count += file.length();
                }
            }
        }
        return count;
    }

    /**
     * Deletes depth-first, so each folder is already empty when File.delete is called on it; the
     * results are not passed back to the caller.
     */
    public static void deleteAllFiles(final File file) {
        if (file == null) {
            return;
        }

        if (file.isDirectory()) {
            final String[] contents = file.list();
            if (contents != null) {
                for (final String content : contents) {
                    final File child = new File(file.getPath(), content);
                    deleteAllFiles(child);
                }
            }
            final boolean delete = file.delete();
            String msg = "Delete Dir: " + file.getName() + ": " + delete;

        } else {
            final boolean delete = file.delete();
            String msg = "Delete File: " + file.getName() + ": " + delete;
        }
    }

    /**
     * Verifies a copy by walking src: every file must exist in dst with the same length. A source
     * folder that cannot be listed fails the check, and extra files in dst are not noticed.
     */
    public static boolean checkCopy(final File src, final File dst) {
        if (src == null) {
            return false;
        }
        if (dst == null) {
            return false;
        }

        if (src.isDirectory()) {
            final String[] contents = src.list();
            if (contents != null) {
                for (final String content : contents) {
                    final File srcChild = new File(src.getPath(), content);
                    final File dstChild = new File(dst.getPath(), content);

                    if (!checkCopy(srcChild, dstChild)) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            if (dst.exists()) {
                if (src.length() != dst.length()) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public static void createRoot() throws Exception {
        // Throws if Cache.getProps() fails; getRoot catches that and logs it.
        root = Cache.getProps().getPrivotiaPath() + getDataDir();

        final File file = new File(root);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public static String getRoot() {

        // Cached root is dropped when the privotia path changes, such as after a storage switch.
        if (root != null && !root.contains(Cache.getProps().getPrivotiaPath())) {
            root = null;
        }

        if (root == null) {
            try {
                // If createRoot fails, the exception is logged and root stays null, so callers may
                // get null.
                createRoot();
            } catch (final Exception e) {
                CrashlyticsHelper.logException(e);
            }
        }
        return root;
    }

    /**
     * Returns the root path used for files, refreshed when the privotia path changes.
     */
    public static String getRootFileName() {

        // The same substring test as in getRoot, so a change of path clears both caches.
        if (rootFileName != null && !rootFileName.contains(Cache.getProps().getPrivotiaPath())) {
            rootFileName = null;
        }

        if (rootFileName == null) {
            rootFileName = getRoot();
        }
        return rootFileName;
    }

    /**
     * Pauses a running download, marks the clip deleted, sets no-space entries to zero and rescans
     * the root. It restarts a manual download only if one was running, then reports the deletion.
     * It shares the class lock with deleteClipFile.
     */
    public static synchronized void setClipDeleted(final Clip clip, final Context context) {
        final boolean wasDownloading = DownloadController.getDownloadController().isDownloading();
        if (wasDownloading) {
            DownloadController.getDownloadController().stopDownload();
        }

        Cache.setClipDeleted(clip);
        Cache.setNoSpaceEntriesToZero();
        deleteClipFile(clip);

        if (wasDownloading) {
            DownloadController.getDownloadController().startManualDownload(context, false);
        }
        DownloadController.getDownloadController().notifyEntryDelete();
    }

    public static File getCacheDir() {
        // This cache lives directly under the privotia path, not under the data dir.
        final File f = new File(Cache.getProps().getPrivotiaPath() + CACHE_DIR);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    /**
     * A hidden folder named after the configured short name; for example, short name "abc" gives
     * ".abc/".
     */
    public static String getDataDir() {
        return '.' + AppConfiguration.getInstance().getShortName() + '/';
    }

    /**
     * Like the other folder getters, creates the folder on each call if it is missing.
     */
    public static File getCatalogRoot() {
        final File f = new File(Cache.getProps().getPrivotiaPath() + CATALOG_CACHE_DIR);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    public static File getZipCacheDir() {
        final File f = new File(Cache.getProps().getPrivotiaPath() + ZIP_CACHE_DIR);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    public static File getEpgCacheDir() {
        final File f = new File(Cache.getProps().getPrivotiaPath() + EPG_CACHE_DIR);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    public static String getCatalogRootFileUrl() {
        return getCatalogRoot().getAbsolutePath() + '/';
    }

    /**
     * Length of a root-relative file; File.length returns 0 when the file does not exist.
     */
    public static long getFileSize(final String prerollurl) {
        final File file = new File(getRoot() + prerollurl);
        return file.length();
    }

    /**
     * Removes the clips and their entries from Cache first, then deletes each clip's file at
     * privotia path plus data dir plus local URL; an empty list does nothing.
     */
    public static void deleteClipsFromList(final ArrayList<Clip> toBeDeleted) {
        if (toBeDeleted.size() > 0) {
            Cache.deleteDeletableEntriesAndClips(toBeDeleted);
            for (final Clip clip : toBeDeleted) {
                File file = new File(Cache.getProps().getPrivotiaPath() + getDataDir() + clip.getEntry().getLocalUrl());
                if (file.exists()) {
                    final String msg = "deleteClipsFromList: " + file.getAbsolutePath();
                    file.delete();
                }
            }
        }
    }

    /**
     * Opens file for reading and writing, creating it if absent, and seeks to offset, so writes
     * start there and earlier bytes are kept.
     */
    public static OutputStream getOutputStreamWithOffset(final File file, final long offset) throws IOException {
        final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
        randomAccessFile.seek(offset);
        return new RandomAccessFileOutputStream(randomAccessFile);
    }
}
