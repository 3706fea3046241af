/*
 * Wraps a multipart HTTP entity so that the bytes it writes are counted and reported to a progress
 * callback. writeTo puts a counting filter stream in front of the real destination. Each write on
 * that filter forwards the bytes, adds them to a running total and passes the total to the
 * handler, if one was given.
 */
package tw.com.zalverel.ah.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class HttpPostMultipartEntity extends MultipartEntity {

    public static class HttpPostOutputStream extends FilterOutputStream {
        private long transferred;
        private final HttpPostProgressHandler handler;

        public HttpPostOutputStream(OutputStream out, HttpPostProgressHandler handler) {
            super(out);
            this.handler = handler;
            this.transferred = 0;
        }

        /**
         * Bytes are forwarded before they are counted, so if the write throws, the total does not
         * change. The value reported is cumulative: writes of 4096 and then 100 bytes report 4096
         * and then 4196.
         */
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            transferred += length;
            if(this.handler != null) {
                this.handler.postStatusReport(transferred);
            }
        }

        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            transferred ++;
            if(this.handler != null) {
                this.handler.postStatusReport(transferred);
            }
        }
    }

    private final HttpPostProgressHandler handler;

    public HttpPostMultipartEntity(final HttpPostProgressHandler handler) {
        super();
        this.handler = handler;
    }

    public HttpPostMultipartEntity(final HttpMultipartMode mode, final HttpPostProgressHandler handler) {
        super(mode);
        this.handler = handler;
    }

    public HttpPostMultipartEntity(
        final HttpMultipartMode mode, final String boundary, final Charset charset, final HttpPostProgressHandler handler) {
        super(mode, boundary, charset);
        this.handler = handler;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // A new counting stream is created on every call, so each writeTo reports again from zero.
        super.writeTo(new HttpPostOutputStream(outputStream, handler));
    }
}
