/*
 * Feeds a ChunkedOutputStream an in-memory or scripted stream and compares the exact bytes with
 * hand-built HTTP chunked coding. The cases fix a chunk size of 2048 bytes. Empty flushes and
 * zero-length writes emit nothing until close. Bytes buffered before a failed write to the
 * underlying stream are sent whole by the next flush.
 */
package net.cp.rms.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

public class ChunkedOutputStreamTest
{
    private static byte[] ascii(String s)
        throws IOException
    {
        return s.getBytes("US-ASCII");
    }
    
    @Test
    public void writesFullChunksThenRemainderThenTerminator()
        throws IOException
    {
        // There are 5001 bytes: 5000 go in one bulk write, which fills two 2048-byte chunks and
        // leaves 904 buffered, and the single-byte write adds the 905th.
        byte[] data = new byte[5001];
        for (int i = 0; i < data.length; ++i)
        {
            data[i] = (byte)i;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ChunkedOutputStream chunked = new ChunkedOutputStream(out);
        chunked.write(data, 0, 5000);
        chunked.write(data[5000]);
        chunked.close();
        
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(ascii("800\r\n"));
        expected.write(data, 0, 2048);
        expected.write(ascii("\r\n800\r\n"));
        expected.write(data, 2048, 2048);
        // 0x389 is 905, the 904 leftover bytes plus the one written singly, sent as one chunk by
        // close ahead of the zero-length terminator.
        expected.write(ascii("\r\n389\r\n"));
        expected.write(data, 4096, 905);
        expected.write(ascii("\r\n0\r\n\r\n"));
        assertArrayEquals(expected.toByteArray(), out.toByteArray());
    }
    
    @Test
    public void emptyFlushesAndWritesSendNoChunk()
        throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ChunkedOutputStream chunked = new ChunkedOutputStream(out);
        chunked.flush();
        chunked.write(new byte[4], 1, 0);
        chunked.flush();
        assertEquals(0, out.size());
        
        // Only the terminator, never a zero-length chunk ahead of it.
        chunked.close();
        assertArrayEquals(ascii("0\r\n\r\n"), out.toByteArray());
    }
    
    @Test
    public void failedChunkWriteKeepsBufferedBytes()
        throws IOException
    {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Only write(int) is overridden, so OutputStream's default array write routes every byte
        // through it; the very first byte throws and nothing reaches sent.
        ChunkedOutputStream chunked = new ChunkedOutputStream(new OutputStream()
        {
            private boolean m_failNext = true;
            
            public void write(int b)
                throws IOException
            {
                if (m_failNext)
                {
                    m_failNext = false;
                    throw new IOException("connection reset");
                }
                sent.write(b);
            }
        });
        chunked.write(ascii("abc"), 0, 3);
        try
        {
            chunked.flush();
            fail("expected an IOException");
        }
        catch (IOException expected)
        {
            // the buffer must survive it
        }
        // The retry must send the size line and all three bytes, so the failed attempt neither
        // dropped nor partly consumed the buffer.
        chunked.flush();
        assertArrayEquals(ascii("3\r\nabc\r\n"), sent.toByteArray());
    }
}
