/*
 * Copies a `ContentStream` into a local file, resuming at the stream's offset, and reports
 * progress and the final outcome through a `FileCallback`. A caller builds one per file and runs
 * `doWork`, which resolves the path and calls `process`. Another thread may call `quit` to stop
 * the copy. A single static buffer is handed from one finished worker to the next, so successive
 * downloads avoid allocating a new 128 KiB array.
 */
package tv.privotia.android.util.file;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import tv.privotia.android.api.R;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.gui.App;
import tv.privotia.android.util.Util;
import tv.privotia.android.util.error.Error;
import tv.privotia.android.util.error.ErrorHandler;
import tv.privotia.android.util.fabric.CrashlyticsHelper;
import tv.privotia.android.util.stream.ContentStream;
import tv.privotia.android.util.stream.InputException;

public class WriteWorker {
    public String fileName;
    public ContentStream contentStream;
    public FileCallback callback;
    public File file;
    /**
     * Holds the time of the previous progress report and is passed with the next one; the first
     * report carries 0.
     */
    public long lastTransferTime = 0;
    /**
     * Volatile because `quit()` is called from another thread while `process` polls it between
     * chunks.
     */
    public volatile boolean quit;
    public boolean isVideo;
    public boolean ignoreConnectionType;
    public boolean isCrypted;


    /**
     * Progress is reported about once per this many bytes written.
     */
    public static final int THRESHHOLD_SIZE = 500000;
    
    /**
     * Holds at most one idle buffer. The getter clears it, so two concurrent workers never share
     * the same array.
     */
    public static byte[] reuseableBuffer;
    
    public WriteWorker(ContentStream contentStream,
            String fileName,
            boolean isVideo,
            boolean isCrypted,
            FileCallback callback,
            boolean ignoreConnectionType){
        
        this.fileName = fileName;
        this.callback = callback;
        this.contentStream = contentStream;
        quit = false;
        this.isVideo = isVideo;
        this.ignoreConnectionType = ignoreConnectionType;
        this.isCrypted = isCrypted;
    }
    
    public synchronized static byte[] getReuseableBuffer(){
        byte[] temp = reuseableBuffer;
        reuseableBuffer = null;
        return temp;
    }
    public synchronized static void setReuseableBuffer(byte[] buffer){
        reuseableBuffer = buffer;
    }

    /**
     * Creates only the immediate parent folder; a deeper missing path makes file creation fail
     * with an `IOException`.
     */
    public void createPath() throws IOException {
        String path = file.getParent();
        File parent = new File(path);

        if (!parent.exists()){
            parent.mkdir();
        }
    }

    /**
     * Returns true when `process` finishes, including a stopped transfer, and false after
     * reporting an error: code 8 for input or interruption failures, code 7 for I/O failures.
     */
    public boolean doWork() {

        try {
            file = new File(fileName);
            Util.setWifiChanged();
            process();
            return true;
        } catch (InputException ex) {
            ErrorHandler.getInstance().handleError(new Error(
                    8,
                    App.getInstance().getString(R.string.failure_no_connection_at_download),
                    "InputException. WriteWorker 77",
                    ex));
        } catch (InterruptedException ex) {
            ErrorHandler.getInstance().handleError(new Error(
                    8,
                    App.getInstance().getString(R.string.failure_no_connection_at_download),
                    "InterruptedException. WriteWorker 80",
                    ex));
        } catch (IOException e) {

            CrashlyticsHelper.logWithoutLogCat(
                    "Exception while creating new File: "+file.getAbsolutePath());
            CrashlyticsHelper.logException(e);

            ErrorHandler.getInstance().handleError(new Error(
                    7,
                    App.getInstance().getString(R.string.failure_no_connection_at_download),
                    "IOException. WriteWorker 83",
                    e));
        }

        return false;
    }
    
    public boolean process() throws IOException, InputException, InterruptedException {
        OutputStream out = null;
        byte[] buffer = null;
        try {
        createPath();

        long contentOffset = contentStream.getOffset();

        buffer = getReuseableBuffer();
        if (buffer == null)
            buffer = new byte[131072];
        // A nonzero offset keeps the existing file so writing resumes after the bytes already
        // stored, while offset 0 starts over with an empty file.
        if (!file.exists()){
            file.createNewFile();
        } else if (contentOffset == 0){
            file.delete();
            file.createNewFile();
        }

            out = FileSystemController.getOutputStreamWithOffset(file, contentOffset);
            
            long readBytesQuantity = contentOffset;
            int threshhold = THRESHHOLD_SIZE;
            int bytes = 0;
            lastTransferTime = 0;
            
            // `quit` is checked only after a chunk has been read, so that chunk is dropped and not
            // written.
            while ((bytes = contentStream.getData(buffer, ignoreConnectionType)) != -1) {
                if (quit) {
                    break;
                }
                // Only the first chunk of a download that starts at offset 0 gets its leading 32
                // bytes masked, and only for videos that are not already marked as crypted.
                if (readBytesQuantity == 0) {
                    if (isVideo && !isCrypted) {
                        Crypt.cryptBuffer(buffer, 0);
                    }

                }
                out.write(buffer, 0, bytes);

                readBytesQuantity += bytes;

                // Pauses 10 ms per chunk while a video plays.
                if(AppInfoController.isVideoPlaying)
                    Thread.sleep(10);

                // With full 131072-byte chunks, the fourth chunk brings the total to 524288, which
                // is past 500000. That triggers one report and raises the threshold to 1000000.
                // The reported total length is the stream length plus the resume offset.
                if (readBytesQuantity > threshhold) {
                    threshhold += THRESHHOLD_SIZE;
                    Util.setWifiChanged();
                    if (!AppInfoController.isVideoPlaying){
                        callback.onBytesTransfered(readBytesQuantity, contentStream.getLength() + contentOffset, lastTransferTime);
                    }
                    lastTransferTime = System.currentTimeMillis();
                }
            }
            out.flush();
        }finally {
            // A quit transfer calls `stop()` on the stream, while a finished one calls `close()`.
            if (contentStream != null){
                if (quit)
                    contentStream.stop();
                else
                    contentStream.close();
            }
            if (out != null) {
                out.close();
            }
        }

        // The buffer is returned to the shared slot only when no exception escaped above.
        setReuseableBuffer(buffer);

        if (quit) {
            callback.onFileStop();
        } else {
            // A completed transfer that left a zero-length file is reported as empty, not done.
            if (file.length() == 0) {
                callback.onFileEmpty();
            } else callback.onFileDone();
        }
        
        return quit;
    }
    
    public void quit() {
        quit = true;
    }
}
