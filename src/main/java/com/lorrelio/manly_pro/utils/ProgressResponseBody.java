/*
 * ResponseBody wrapper that passes content type and length through to the wrapped body and counts
 * bytes as they are read through source(), reporting the running total to a listener. onStart
 * fires once, from the constructor, with the wrapped body's length and before any byte is read.
 */
package com.lorrelio.manly_pro.utils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

class ProgressResponseBody extends ResponseBody {

    private final ResponseBody body;
    private final ProgressListener listener;
    private BufferedSource cachedSource;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;

        if (listener != null)
            listener.onStart(contentLength());
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (cachedSource == null) {
            // Cached so every caller shares one counting source; a new wrapper per call would
            // restart the count at 0.
            cachedSource = Okio.buffer(wrapSource(body.source()));
        }
        return cachedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long totalRead = 0;
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // -1 marks end of stream and adds nothing; that last read reports done as true
                // with the total unchanged. Reads of 2048, 1000 and -1 report 2048, 3048 and 3048
                // done.
                totalRead += (bytesRead == -1) ? 0 : bytesRead;
                if (listener != null) {
                    listener.onProgress(totalRead, bytesRead == -1);
                }
                return bytesRead;
            }
        };
    }

    public interface ProgressListener {
        void onStart(long contentLength);
        void onProgress(long totalBytesRead, boolean done);
    }
}
