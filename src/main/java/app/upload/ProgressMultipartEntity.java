/*
 * Extends the multipart entity so that writing it reports upload progress. writeTo wraps the
 * target stream in a counting filter that passes the cumulative byte count to the listener.
 */
package app.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {

    /**
     * Passes writes through and reports the running number of bytes written to the listener.
     */
    public static class CountingOutputStream extends FilterOutputStream {

        private final UploadProgressListener listener;
        private long count;

        public CountingOutputStream(final OutputStream out, final UploadProgressListener listener) {
            super(out);
            this.listener = listener;
            this.count = 0;
        }

        /**
         * Forwards the whole range in one call, since FilterOutputStream's default would loop
         * through write(int) byte by byte. For writes of 4096 and then 100 bytes, the listener
         * gets 4096 and then 4196.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.count += len;
            if (this.listener != null)
                this.listener.onProgress(this.count);
        }

        public void write(int b) throws IOException {
            out.write(b);
            this.count += 1;
            if (this.listener != null)
                this.listener.onProgress(this.count);
        }
    }
    private final UploadProgressListener listener;

    public ProgressMultipartEntity(final HttpMultipartMode mode, final UploadProgressListener listener) {
        super(mode);

        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new counter starts at zero on each call, so writing the entity again restarts the
        // count.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

}
