package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Only the array read is guarded; other read forms go straight to the wrapped stream.
 */
final class EndOfStreamInputStream extends FilterInputStream {
    // Once the end has been reached, further reads return -1 without touching the stream
    private boolean eof;

    public EndOfStreamInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (!this.eof) {
            int read = super.read(buffer, offset, length);
            if (read != -1) {
                return read;
            }
        }
        this.eof = true;
        return -1;
    }
}
