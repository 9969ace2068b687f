import java.io.IOException;
import java.io.OutputStream;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;

import net.cp.rms.http.ChunkedOutputStream;
import net.cp.rms.http.MIMEUtils;

/**
 * Sends one multipart/related request body to standard output as a client would: the Content-Type
 * header value first, then a text/xml root part and one attachment, in the chunked coding.
 */
public class MultipartExample
{
    private static final String ROOT_ID = "root@example.net";
    
    public static void main(String[] args)
        throws IOException
    {
        // This boundary goes into the header and every delimiter; it must not occur in any part's
        // content.
        String boundary = MIMEUtils.generateBoundary();
        
        // A copy, so the shared constant keeps no parameters of this request.
        ContentType contentType = new ContentType(MIMEUtils.CT_MULTIPART_RELATED.getPrimaryType(),
            MIMEUtils.CT_MULTIPART_RELATED.getSubType(), null);
        contentType.setParameter(MIMEUtils.CT_PARAM_BOUNDARY, boundary);
        contentType.setParameter(MIMEUtils.CT_PARAM_TYPE, MIMEUtils.CT_STR_TEXT_XML);
        // Names the root part by its Content-ID, so it must match the ROOT_ID passed with the
        // first part.
        contentType.setParameter(MIMEUtils.CT_PARAM_START, "<" + ROOT_ID + ">");
        // javax.mail folds long values over several lines, which an HTTP header may not do.
        System.out.println(MIMEUtils.HDR_CONTENT_TYPE + ": " + MimeUtility.unfold(contentType.toString()));
        System.out.println();
        
        // Chunked coding sends the body without knowing its length in advance.
        OutputStream body = new ChunkedOutputStream(System.out);
        MIMEUtils.writeMultipartBodyHeaders(body, boundary, MIMEUtils.CT_TEXT_XML.toString(),
            MIMEUtils.CTE_8BIT, ROOT_ID, null);
        body.write("<message>See notes.txt</message>".getBytes("US-ASCII"));
        MIMEUtils.writeMultipartBodyHeaders(body, boundary, MIMEUtils.CT_TEXT_PLAIN.toString(),
            MIMEUtils.CTE_7BIT, null, "notes.txt");
        body.write("Hello from the attachment.".getBytes("US-ASCII"));
        // Closing delimiter; without it the body is marked incomplete.
        MIMEUtils.writeMultipartTrailer(body, boundary);
        // Sends the last chunk and the terminator; System.out itself stays open.
        body.close();
    }
}
