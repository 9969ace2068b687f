/*
 * Builds the pieces of a MIME multipart body as US-ASCII bytes on a caller's stream: random
 * boundary strings, the delimiter and header block before each part, and the closing delimiter. It
 * also holds constants for header names, content types, type parameters and transfer encodings. A
 * caller gets one boundary from generateBoundary and passes it to writeMultipartBodyHeaders before
 * each part body. The same boundary then goes to writeMultipartTrailer after the last part. The
 * caller writes the part bodies itself between these calls. All boundaries come from the single
 * static s_random.
 */
package net.cp.rms.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.mail.internet.ContentType;

/**
 * Helper class for generating MIME and Internet Media Type related attributes.
 */
public class MIMEUtils
{
    // MIME header names
    public static final String HDR_CONTENT_TYPE = "Content-Type";
    public static final String HDR_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    public static final String HDR_CONTENT_ID = "Content-ID";
    public static final String HDR_CONTENT_DISPOSITION = "Content-Disposition";
    
    // MIME compatible content-type
    public static MimeType MT_TEXT_XML = null;
    static {
        try
        {
            MT_TEXT_XML = new MimeType("text", "xml");
        }
        catch (MimeTypeParseException ex)
        {
            // not expecting this exception
        }
    }
    
    // MIME compatible ContentTypes
    public static final ContentType CT_MULTIPART_RELATED = new ContentType("multipart", "related", null);
    public static final ContentType CT_TEXT_XML = new ContentType("text", "xml", null);
    public static final ContentType CT_TEXT_PLAIN = new ContentType("text", "plain", null);

    // compatible MIME/multipart content types
    public static final String CT_STR_MULTIPART_RELATED = "multipart/related";
    public static final String CT_STR_TEXT_XML = "text/xml";
    
    // compatible MIME/multipart content type parameters
    public static final String CT_PARAM_TYPE = "type";
    public static final String CT_PARAM_START = "start";
    public static final String CT_PARAM_BOUNDARY = "boundary";
    
    // compatible MIME content transfer encodings
    public static final String CTE_7BIT = "7bit";
    public static final String CTE_8BIT = "8bit";
    public static final String CTE_BINARY = "binary";
    public static final String CTE_QUOTED_PRINTABLE = "quoted-printable";
    public static final String CTE_BASE64 = "base64";
    
    // compatible MIME content disposition parameters
    public static final String CD_PARAM_FILENAME = "filename";

    private static final String CRLF = "\r\n";
    private static final String DASHES = "--";
    private static final String HEADER_VALUE_SEPARATOR = ": ";
    private static final String ENC_US_ASCII = "US-ASCII";
    private static final String ATTACHMENT_PARAM_FILENAME = "attachment; filename=";
    /**
     * Boundaries end with "=_", a sequence that cannot occur in quoted-printable output because
     * "=" there must be followed by hex digits or a line break.
     */
    private static final String QP_SAFE = "=_";
    /**
     * Space is among the allowed characters, but since QP_SAFE is appended last, a boundary never
     * ends in a space.
     */
    private static final String BOUNDARY_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz '()+_,-./:=?";
    private static final int BOUNDARY_CHARS_LENGTH = BOUNDARY_CHARS.length();
    private static final int BOUNDARY_MAX_LENGTH = 70;
    private static Random s_random = new Random();
    
    public static String generateBoundary()
    {
        StringBuffer buff = new StringBuffer(BOUNDARY_MAX_LENGTH);
        
        // 70 minus 2 gives 68 random characters, and the suffix brings the total to exactly 70.
        int count = BOUNDARY_MAX_LENGTH - QP_SAFE.length();
        for (int i = 0; i < count; ++i)
        {
            buff.append(BOUNDARY_CHARS.charAt(s_random.nextInt(BOUNDARY_CHARS_LENGTH)));
        }
        
        buff.append(QP_SAFE);
        
        return buff.toString();
    }
    
    public static void writeMultipartBodyHeaders(
        OutputStream os,
        String boundary,
        String contentType,
        String contentTransferEncoding,
        String contentId,
        String contentDispositionFilename)
        throws IOException
    {
        // The delimiter starts with CRLF so the previous part's body need not end with a line
        // break. With boundary "B", contentType "text/xml" and the other arguments null, the
        // output is "\r\n--B\r\nContent-Type: text/xml\r\n\r\n".
        StringBuffer headers = new StringBuffer();
        headers.append(CRLF);
        headers.append(DASHES);
        headers.append(boundary);
        headers.append(CRLF);
        
        // Each null argument simply omits its header line.
        if (contentType != null)
        {
            headers.append(HDR_CONTENT_TYPE);
            headers.append(HEADER_VALUE_SEPARATOR);
            headers.append(contentType);
            headers.append(CRLF);
        }

        if (contentTransferEncoding != null)
        {
            headers.append(HDR_CONTENT_TRANSFER_ENCODING);
            headers.append(HEADER_VALUE_SEPARATOR);
            headers.append(contentTransferEncoding);
            headers.append(CRLF);
        }

        // The caller passes the id without angle brackets, which are added here.
        if (contentId != null)
        {
            headers.append(HDR_CONTENT_ID);
            headers.append(HEADER_VALUE_SEPARATOR);
            headers.append('<');
            headers.append(contentId);
            headers.append('>');
            headers.append(CRLF);
        }

        // The filename is put inside double quotes as given, with no escaping.
        if (contentDispositionFilename != null)
        {
            headers.append(HDR_CONTENT_DISPOSITION);
            headers.append(HEADER_VALUE_SEPARATOR);
            headers.append(ATTACHMENT_PARAM_FILENAME);
            headers.append('"');
            headers.append(contentDispositionFilename);
            headers.append('"');
            headers.append(CRLF);
        }
        
        // The blank line ends the header block, and the caller's body bytes follow directly.
        headers.append(CRLF);
        
        try
        {
            // Characters outside US-ASCII in any argument are replaced by "?" when the string is
            // encoded.
            os.write(headers.toString().getBytes(ENC_US_ASCII));
        }
        catch (UnsupportedEncodingException uce)
        {
            // very unlikely
        }
    }

    public static void writeMultipartTrailer(OutputStream os, String boundary)
        throws IOException
    {
        // With boundary "B" this writes "\r\n--B--\r\n", the closing delimiter after the last
        // part.
        StringBuffer trailer = new StringBuffer();
        trailer.append(CRLF);
        trailer.append(DASHES);
        trailer.append(boundary);
        trailer.append(DASHES);
        trailer.append(CRLF);
        
        try
        {
            os.write(trailer.toString().getBytes(ENC_US_ASCII));
        }
        catch (UnsupportedEncodingException uce)
        {
            // very unlikely
        }
    }
}
