package network2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data the gateway queued for this session. A read blocks, polling the gateway, until
 * data comes; once closed it ends with an EOFException.
 */
class GatewayInputStream extends InputStream {
    private final GatewayClient client;
    boolean closed;

    GatewayInputStream(GatewayClient client) {
        this.client = client;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        GatewayClient.readBytesOf(client, one, 0, 1);
        return one[0] & 255;
    }

    /**
     * Returns what is already queued, or blocks for at least one byte.
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int pending = GatewayClient.getPendingBytesOf(client);
        if (pending > 0 && pending < length) {
            length = pending;
        } else if (pending == 0 && length > 1) {
            length = 1;
        }
        return GatewayClient.readBytesOf(client, buffer, offset, length);
    }

    public int available() {
        return GatewayClient.getPendingBytesOf(client);
    }

    /**
     * Drops what is still queued; a blocked read ends at its next poll.
     */
    public void close() {
        closed = true;
        GatewayClient.closeOf(client);
    }
}
