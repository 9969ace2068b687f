/*
 * Checks MIMEUtils against javax.mail. A generated boundary must have the right length and
 * alphabet. Part headers and the trailer must parse back through MimeMultipart into the same
 * parts, and a header block with every optional argument null must come out as exact bytes. A
 * multipart/related Content-Type must keep its parameters through a round trip via its string
 * form.
 */
package net.cp.rms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.mail.BodyPart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Test;

public class MIMEUtilsTest
{
    // The characters RFC 2046 allows in a boundary.
    private static final String BCHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz '()+_,-./:=?";
    
    // A copy, so the shared constant keeps no parameters between tests.
    private static ContentType multipartRelated(String boundary)
    {
        ContentType contentType = new ContentType(MIMEUtils.CT_MULTIPART_RELATED.getPrimaryType(),
            MIMEUtils.CT_MULTIPART_RELATED.getSubType(), null);
        contentType.setParameter(MIMEUtils.CT_PARAM_BOUNDARY, boundary);
        return contentType;
    }
    
    @Test
    public void boundaryIsSeventyAllowedCharactersEndingQuotedPrintableSafe()
    {
        String boundary = MIMEUtils.generateBoundary();
        // 70 is the most RFC 2046 allows for a boundary.
        assertEquals(70, boundary.length());
        for (int i = 0; i < boundary.length(); ++i)
        {
            assertTrue(boundary, BCHARS.indexOf(boundary.charAt(i)) >= 0);
        }
        // In quoted-printable text '=' is followed only by two hex digits or a line break, so '=_'
        // cannot arise inside an encoded part body.
        assertTrue(boundary.endsWith("=_"));
        assertFalse(boundary.equals(MIMEUtils.generateBoundary()));
    }
    
    @Test
    public void partsAndTrailerReadBackAsMultipart()
        throws Exception
    {
        String boundary = MIMEUtils.generateBoundary();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The Content-ID is passed bare; the read-back below expects the writer to add the angle
        // brackets.
        MIMEUtils.writeMultipartBodyHeaders(out, boundary, MIMEUtils.CT_STR_TEXT_XML, MIMEUtils.CTE_8BIT, "root", null);
        out.write("<a/>".getBytes("US-ASCII"));
        // Even with a null transfer encoding, javax.mail must decode this part to the plain text
        // written after it.
        MIMEUtils.writeMultipartBodyHeaders(out, boundary, "text/plain", null, null, "notes.txt");
        out.write("hello".getBytes("US-ASCII"));
        MIMEUtils.writeMultipartTrailer(out, boundary);
        
        MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(out.toByteArray(),
            multipartRelated(boundary).toString()));
        assertEquals(2, multipart.getCount());
        // javax.mail reads a body with no closing delimiter too, and only marks it incomplete.
        assertTrue(multipart.isComplete());
        BodyPart root = multipart.getBodyPart(0);
        assertEquals("<root>", root.getHeader(MIMEUtils.HDR_CONTENT_ID)[0]);
        assertEquals("<a/>", root.getContent());
        BodyPart attachment = multipart.getBodyPart(1);
        assertEquals("notes.txt", attachment.getFileName());
        assertEquals("hello", attachment.getContent());
    }
    
    @Test
    public void nullArgumentsLeaveTheirHeaderOut()
        throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MIMEUtils.writeMultipartBodyHeaders(out, "b", null, null, null, null);
        // The delimiter carries its own leading CRLF, then '--' and the boundary, then the CRLF
        // ending that line and a blank line closing an empty header block.
        assertEquals("\r\n--b\r\n\r\n", out.toString("US-ASCII"));
    }
    
    @Test
    public void multipartRelatedHeaderParsesBack()
        throws Exception
    {
        String boundary = MIMEUtils.generateBoundary();
        ContentType contentType = multipartRelated(boundary);
        contentType.setParameter(MIMEUtils.CT_PARAM_TYPE, MIMEUtils.CT_STR_TEXT_XML);
        contentType.setParameter(MIMEUtils.CT_PARAM_START, "<root>");
        
        // The boundary may hold spaces and characters such as '(' or '?' from BCHARS, so it reads
        // back equal only if toString quotes such values.
        ContentType parsed = new ContentType(contentType.toString());
        assertTrue(parsed.match(MIMEUtils.CT_STR_MULTIPART_RELATED));
        assertEquals(boundary, parsed.getParameter(MIMEUtils.CT_PARAM_BOUNDARY));
        assertEquals(MIMEUtils.CT_STR_TEXT_XML, parsed.getParameter(MIMEUtils.CT_PARAM_TYPE));
        assertEquals("<root>", parsed.getParameter(MIMEUtils.CT_PARAM_START));
        // MT_TEXT_XML must print as plain text/xml with no parameters.
        assertEquals("text/xml", MIMEUtils.MT_TEXT_XML.toString());
    }
}
