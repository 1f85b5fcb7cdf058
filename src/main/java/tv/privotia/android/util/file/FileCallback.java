/*
 * Progress and end-of-transfer notifications that the download writer sends while it writes a
 * file.
 */
package tv.privotia.android.util.file;

public interface FileCallback {
    public void onBytesTransfered(long bytes, long length, long transferTime);
    public void onFileDone();
    public void onFileEmpty();
    public void onFileStop();


    }
