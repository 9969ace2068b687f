/*
 * Wraps an output stream and sends everything written to it in HTTP chunked transfer encoding,
 * where each chunk is its length in hex, CRLF, the data and CRLF. Both write methods fill one
 * shared 2048-byte buffer, and flushBuffer turns its contents into a single chunk. Apart from
 * flush and close, a chunk is sent only when the buffer is full and more data arrives. flush sends
 * a partial chunk early. close sends what is left and then the zero-length terminating chunk, so
 * it must come after the last write. The wrapped stream is flushed but never closed here.
 */
package net.cp.rms.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Helper for writing HTTP-chunked content.
 */
public class ChunkedOutputStream extends OutputStream
{
    private static final int BUFFER_SIZE = 2048;
    
    private static final byte[] CRLF = new byte[]{(byte)'\r', (byte)'\n'};
    private static final byte[] TERMINATION_SEQUENCE = new byte[]{(byte)'0', (byte)'\r', (byte)'\n', (byte)'\r', (byte)'\n'}; // 0CRLFCRLF
    private static final String ENC_US_ASCII = "us-ascii";
    
    private OutputStream m_outputStream;
    private int m_bufferLen = 0;
    private byte[] m_buffer = new byte[BUFFER_SIZE];
    
    public ChunkedOutputStream(OutputStream os)
    {
        m_outputStream = os;
    }
    
    public void write (int b)
        throws IOException
    {
        // The full check runs before storing, so a write that exactly fills the buffer leaves it
        // pending until the next byte, flush or close.
        if (m_bufferLen == BUFFER_SIZE)
        {
            flushBuffer();
        }
        
        m_buffer[m_bufferLen++] = (byte)b;
    }
    
    public void write (byte[] b, int off, int len)
        throws IOException
    {
        int index = off;
        int lenToCopy = len;
        while (lenToCopy > 0)
        {
            if (m_bufferLen == BUFFER_SIZE)
            {
                flushBuffer();
            }
            
            // Free space is capped at what remains. With 2000 bytes buffered and len 100, 48 are
            // copied, a 2048-byte chunk goes out, and the other 52 start the next buffer.
            int copyLen = BUFFER_SIZE - m_bufferLen;
            if (copyLen > lenToCopy)
            {
                copyLen = lenToCopy;
            }
            
            System.arraycopy(b, index, m_buffer, m_bufferLen, copyLen);
            
            m_bufferLen += copyLen;
            index += copyLen;
            lenToCopy -= copyLen;
        }
    }
    
    public void flush()
        throws IOException
    {
        // An empty buffer is skipped because a zero-length chunk would be read as the end of the
        // body.
        if (m_bufferLen > 0)
        {
            flushBuffer();
        }
        
        m_outputStream.flush();
    }
    
    public void close()
        throws IOException
    {
        // Any remaining bytes go out as a last data chunk before the terminator.
        if (m_bufferLen > 0)
        {
            flushBuffer();
        }
        
        // write a chunked termination sequence
        m_outputStream.write(TERMINATION_SEQUENCE);
        m_outputStream.flush();
    }
    
    private void flushBuffer()
        throws IOException
    {
        // A full 2048-byte buffer gives the header "800" followed by CRLF.
        try
        {
            // chunk header: size in hex followed by CRLF
            m_outputStream.write(Integer.toHexString(m_bufferLen).getBytes(ENC_US_ASCII));
            m_outputStream.write(CRLF);
            m_outputStream.write(m_buffer, 0, m_bufferLen);
            m_outputStream.write(CRLF);
            // The count is reset only after all four writes succeed, so a failed write leaves the
            // data buffered.
            m_bufferLen = 0;
        }
        catch (UnsupportedEncodingException uce)
        {
            // very unlikely to ever be thrown
        }
    }
}
