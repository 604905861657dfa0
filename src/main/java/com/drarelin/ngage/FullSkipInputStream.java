/*
 * Input stream filter whose skip keeps going until the requested count is skipped or the stream
 * ends, plus a helper that copies a whole stream to an output in 4 KB chunks.
 */
package com.drarelin.ngage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class FullSkipInputStream extends FilterInputStream
{
	////////////////////////////////////////////////////////////////////////////////

	public
	FullSkipInputStream(InputStream in) {
		super(in);
	}

	////////////////////////////////////////////////////////////////////////////////

	public static int
	copyStream(FullSkipInputStream in, OutputStream out) throws IOException {
		
		int total = 0;
        byte[] data = new byte[4096];
        int length;
        while (true) {
			length = in.read(data);
			if (-1 == length)
				break;
			out.write(data, 0, length);
			total += length;
        }
		
		// Returns the number of bytes written; the output is neither flushed nor closed here.
		return total;
	}

	////////////////////////////////////////////////////////////////////////////////

	// must be just like FilterInputStream's skip(), but continues
	// reading and discarding until the full amount is skipped
	// or we know we can't continue for other reasons

	@Override
	public final long skip(long n) throws IOException {
        long skipped = 0, amount, r;
        while (skipped < n) {
			amount = (n - skipped);
            r = in.skip(amount);
            // When the inner skip makes no progress, one byte is read to tell a stall from end of
            // stream; skipping 10 with the inner skip returning 0 reads and counts one byte, then
            // retries the remaining 9.
            if (0 == r) {
              if (read() < 0)
				  break;
              r = 1;
            }
            skipped += r;
        }
        return skipped;
	}

	////////////////////////////////////////////////////////////////////////////////

}
