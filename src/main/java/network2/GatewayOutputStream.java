/*
 * Buffers written bytes in memory until flush, which hands the whole buffer to
 * GatewayClient.writeBytesOf in one call, so a caller writes a full message and then flushes.
 * close flushes first and then makes later writes throw.
 */
package network2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects what is written; a flush sends it to the gateway as one data request.
 */
class GatewayOutputStream extends OutputStream {
    private final GatewayClient client;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    boolean closed;

    GatewayOutputStream(GatewayClient client) {
        this.client = client;
    }

    public void write(int b) throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
        buffer.write(b);
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
        buffer.write(data, offset, length);
    }

    public void flush() throws IOException {
        if (buffer.size() > 0) {
            byte[] data = buffer.toByteArray();
            // The buffer is cleared before sending, so data whose send throws is not sent again by
            // the next flush.
            buffer.reset();
            GatewayClient.writeBytesOf(client, data, 0, data.length);
        }
    }

    public void close() throws IOException {
        flush();
        closed = true;
    }
}
