/*
 * Extracts zip archives from local storage into landing-page, catalog, template or caller-given
 * folders and reports the outcome as one of the int codes below. Each method opens a
 * `ZipInputStream`, walks the entries with `getNextEntry`/`closeEntry` and copies each file entry
 * in 1024-byte chunks. Every entry's target path goes through `insideDir` first. Any exception is
 * swallowed and turned into `ERROR`. `parseUrlTxt` reads the `url.txt` that `getZipFiles` may have
 * placed in the landing-page folder, so it is meaningful only after a run that returned
 * `USE_URL_TXT`.
 */
package tv.privotia.android.util.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.playlist.data.Cache;

public class UnzipHelper {

    public static final int ERROR = -1;
    public static final int USE_INDEX = 1;
    public static final int USE_URL_TXT = 2;
    public static final int OK = 5;
    public static final int NO_ZIP = 3;

    /**
     * Compares canonical paths and adds a trailing separator to the directory, so a sibling folder
     * sharing a prefix is rejected. For example, with dir `/a/b`, the file `/a/bc/x` fails because
     * it does not start with `/a/b/`. The second test lets the directory itself through.
     */
    private static File insideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) dirPath = dirPath + File.separator;
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(dirPath) && !(filePath + File.separator).equals(dirPath)) {
            throw new IOException("Zip entry is outside of the target dir: " + file.getPath());
        }
        return file;
    }
    
    /**
     * Returns `NO_ZIP` for names not ending in .zip in any letter case, and `ERROR` when an
     * exception occurs or no file entry is found. Otherwise it returns `USE_URL_TXT` if any
     * top-level entry is named exactly `url.txt`, else `USE_INDEX`.
     */
    public static int getZipFiles(String zipfilename) {
        int a = ERROR;
        try {
            // The cache folder name is appended directly to the root path with no separator added
            // between them.
            File targetDirectory = new File(Cache.getProps().getPrivotiaPath()+FileSystemController.LOCAL_LANDING_PAGE_CACHE_DIR);
            try {
                targetDirectory.mkdir();
            } catch (Exception e) {
                // ignore error if it already exists
            }
            FileSystemController.checkDir("", targetDirectory, false);

            //abort if no zip
            if (!zipfilename.toUpperCase(Locale.ROOT).endsWith(".ZIP")) return NO_ZIP;

            final int BUFFER = 1024;
            byte data[] = new byte[BUFFER];

            File file = new File(zipfilename);
            ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
            FileOutputStream fos = null;
            try {
            ZipEntry entry = zis.getNextEntry();

            while (entry != null) {
                String zipname = entry.getName();
                // Names ending in "/" are directory entries. They are skipped here, and their
                // folders are made later through `mkdirs` on file parents.
                if(zipname==null || zipname.endsWith("/")){
                    zis.closeEntry();
                    entry = zis.getNextEntry();
                    continue;
                }
                File zipFile = new File(zipname);
                // Entries whose last path element starts with a dot are neither extracted nor
                // counted toward the result code.
                if (zipFile.getName().startsWith(".")) {
                        zis.closeEntry();
                        entry = zis.getNextEntry();
                        continue;
                        }
                // Once `url.txt` has been seen, `USE_URL_TXT` sticks even when more files follow.
                if (a != USE_URL_TXT) {
                    if (zipname.equals("url.txt")) {
                        //priority for URL
                        a = USE_URL_TXT;
                    } else if (a != USE_URL_TXT) a = USE_INDEX;
                }
                // Leaves the loop while keeping the result code reached so far.
                if (zipFile.getParent() == null && zipFile.isDirectory()) {
                    // zip with folder inside, so escape:
                    break;
                }
                // Throws when the entry name escapes the target folder, which ends the whole
                // extraction with `ERROR`.
                File unzippedFile = insideDir(targetDirectory, new File(targetDirectory, zipname));
                unzippedFile.getParentFile().mkdirs();
                //check if the path already exist
                if (unzippedFile.exists()) {
                    unzippedFile.delete();
                    unzippedFile = new File(targetDirectory, zipname);
                } else {
                    //not exists anyway, check if we have to create dir
                    File parent = new File(unzippedFile.getParent());
                    if (!parent.exists()) parent.mkdirs();
                }
                int count;
                fos = new FileOutputStream(unzippedFile);
                // `read` returns -1 at the end of the current entry, not at the end of the
                // archive.
                while ((count = zis.read(data, 0, BUFFER)) > -1) {
                    fos.write(data, 0, count);
                }

                fos.close();
                zis.closeEntry();
                entry = zis.getNextEntry();
            }
            } finally {
                // Closes the last output stream again in case an exception skipped the close
                // inside the loop. Files already written stay on disk.
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                }
                zis.close();
            }

            return a;
        } catch (Exception e) {
        }
        return ERROR;
    }

    public static File getUnzipedCatalog() {
        return new File(FileSystemController.getCatalogRootFileUrl() + "client_catalog.xml");
    }

    
    
    /**
     *
     * @return content of url.txt, or null if it can't be read
     */
    public static String parseUrlTxt(){
        // Sizes the byte array from the file length and decodes it with the platform default
        // charset. A missing file gives null.
        try {
            File targetDirectory = new File(Cache.getProps().getPrivotiaPath()+FileSystemController.LOCAL_LANDING_PAGE_CACHE_DIR);
            File urlFile = new File(targetDirectory, "url.txt");
            FileInputStream fi = new FileInputStream(urlFile);
            int len = (int)urlFile.length();
            byte data[] = new byte[len];
            //read the url
            fi.read(data,0,len);
            fi.close();
    
            return new String(data);
        }
        catch(IOException e){
            return null;
        }
        }
    
    /**
     * Extracts into the catalog root until `client_catalog.xml` has been written, then stops.
     * Returns `OK` if that entry was seen, or `ERROR` for a null name, an exception, or an archive
     * without it.
     */
    public static int unzipCatalog(String zipfilename) {
        if (zipfilename == null) return ERROR;
        int a = ERROR;
        try {
            String pathName = FileSystemController.getCatalogRootFileUrl();
            File targetDirectory = new File(pathName);
            try {
                targetDirectory.mkdir();
            } catch (Exception e) {
                // ignore error if it already exists
            }

            final int BUFFER = 1024;
            byte data[] = new byte[BUFFER];

            File file = new File(zipfilename);
            ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
            FileOutputStream fos = null;
            try {
            ZipEntry entry = zis.getNextEntry();

            while (entry != null) {
                String zipname = entry.getName();
                // Only a top-level entry named exactly `client_catalog.xml` counts; the same name
                // inside a subfolder does not.
                if (a != OK) if (zipname.equals("client_catalog.xml")) a = OK;
                File zipFile = new File(zipname);
                if (zipFile.getParent() == null && zipFile.isDirectory()) {
                    // zip with folder inside, so escape:
                    break;
                }
                // The path is built by plain string concatenation, and no parent folders are
                // created. An entry inside a folder that does not yet exist therefore makes the
                // output stream constructor throw, and the result becomes `ERROR`.
                File unzippedFile = insideDir(targetDirectory, new File(pathName + zipname));
                fos = new FileOutputStream(unzippedFile);
                int count;
                while ((count = zis.read(data, 0, BUFFER)) > -1) {
                    fos.write(data, 0, count);
                }

                fos.close();
                zis.closeEntry();
                entry = zis.getNextEntry();
                // The break comes after the catalog entry has been fully written, so entries
                // stored after it are never extracted.
                if (a == OK) break;
            }
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                }
                zis.close();
            }

            return a;
        } catch (Exception e) {
        }
        return ERROR;
    }

    /**
     * Unpacks a template archive into a catalog subfolder named after the zip. Returns `OK` once
     * every entry has been written, `NO_ZIP` for other extensions, and `ERROR` on any exception,
     * including a null name.
     */
    public static int unzipCatalogTemplate(String zipfilename) {
        //abort if no zip
        try {

            if (!zipfilename.toUpperCase(Locale.ROOT).endsWith(".ZIP")) return NO_ZIP;
            // The folder name is the text between the last "/r_" and the 4-character extension.
            // For example, "pages/r_news.zip" (length 16) gives `substring(8, 12)` = "news".
            // Without "/r_" the start index becomes 2.
            String catalogDirName = FileSystemController.getCatalogRootFileUrl()
                    + zipfilename.substring(zipfilename.lastIndexOf("/r_")+3, zipfilename.length() - 4 );
            File targetDirectory = new File(catalogDirName);
            try {
                targetDirectory.mkdir();
            } catch (Exception e) {
                // ignore error if it already exists
            }

            final int BUFFER = 1024;
            byte data[] = new byte[BUFFER];

            // The archive is read relative to the root file name, while the output goes under the
            // catalog root.
            File file = new File(FileSystemController.getRootFileName() + zipfilename);
            ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
            ZipEntry entry = zis.getNextEntry();

            while (entry != null) {
                String zipname = entry.getName();
                File unzippedFile = insideDir(targetDirectory, new File(catalogDirName + "/" + zipname));
                // Directory entries are created with a single-level `mkdir`, so a folder entry
                // must come after its parent folder's entry.
                if (zipname.endsWith("/")) {
                    //directory
                    if (!unzippedFile.exists()) unzippedFile.mkdir();
                    zis.closeEntry();
                    ZipEntry entry2 = zis.getNextEntry();
                    entry = entry2;
                    continue;
                }
                FileOutputStream fos = new FileOutputStream(unzippedFile);
                int count;
                while ((count = zis.read(data, 0, BUFFER)) > -1) {
                    fos.write(data, 0, count);
                }

                fos.close();
                zis.closeEntry();
                entry = zis.getNextEntry();
            }
            zis.close();
            return OK;
        } catch (Exception e) {
        }
        return ERROR;
    }
    
    /**
     * Extracts every entry of the archive at root + `fileName` into `outDir`, returning `OK` after
     * the last entry or `ERROR` on any exception.
     */
    public static int unzipResource(String fileName, File outDir) {
        try {
            final int BUFFER = 1024;
            byte data[] = new byte[BUFFER];

            File file = new File(FileSystemController.getRootFileName() + fileName);
            ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
            BufferedOutputStream bufferedOutput = null;
            try {
            ZipEntry entry = zis.getNextEntry();

            while (entry != null) {
                String zipname = entry.getName();
                File unzippedFile = insideDir(outDir, new File(outDir, zipname));
                
                // The upward walk stops at `outDir`, so for an entry placed directly in `outDir`
                // nothing is created and `outDir` must already exist.
                File parentFile = unzippedFile.getParentFile();
                if(!parentFile.exists()){
                    while(parentFile!=null && !parentFile.equals(outDir)){
                        parentFile.mkdirs();
                        parentFile = parentFile.getParentFile();
                    }
                }
                
                if (zipname.endsWith("/")) {
                    //directory
                    if (!unzippedFile.exists()) unzippedFile.mkdir();
                    zis.closeEntry();
                    entry = zis.getNextEntry();
                    continue;
                }
                FileOutputStream fos = new FileOutputStream(unzippedFile);
                bufferedOutput = new BufferedOutputStream(fos);
                int count;
                while ((count = zis.read(data, 0, BUFFER)) > -1) {
                    bufferedOutput.write(data, 0, count);
                }

                // Closing the buffered stream flushes it and closes `fos` beneath it before the
                // next entry starts.
                bufferedOutput.close();
                fos.close();
                zis.closeEntry();
                entry = zis.getNextEntry();
            }
            } finally {
                try {
                    if (bufferedOutput != null) bufferedOutput.close();
                } catch (IOException e) {
                }
                zis.close();
            }
            return OK;
        } catch (Exception e) {
        }
        return ERROR;
    }
}
