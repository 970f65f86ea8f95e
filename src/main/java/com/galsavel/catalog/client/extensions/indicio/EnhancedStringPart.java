package com.galsavel.catalog.client.extensions.indicio;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * String part whose Content-Disposition carries both the attributes name and filename,
 * the filename being set to the part name.
 * 
 */
public class EnhancedStringPart extends StringPart {

    private static Log logger = LogFactory.getLog(EnhancedStringPart.class);

    /**
     * Written right after the closing quote of the name, with no extra separator.
     */
    protected static final String FILENAME = "; filename=";
    protected static final byte[] FILENAME_BYTES = EncodingUtil.getAsciiBytes(FILENAME);

    public EnhancedStringPart(String name, String value, String charset) {
        super(name, value, charset);
    }
    
    

    /**
     * Write the disposition header to the output stream
     * @param out The output stream
     * @throws IOException If an IO problem occurs
     * @see org.apache.commons.httpclient.methods.multipart.Part#sendDispositionHeader(OutputStream)
     */
    protected void sendDispositionHeader(OutputStream out) throws IOException {
        logger.trace("enter enhanced sendDispositionHeader(OutputStream out)");
        // Non-ASCII characters in the part name are not kept by the ASCII conversion, so the name
        // should be plain ASCII.
        byte[] nameBytes = EncodingUtil.getAsciiBytes(getName());
        out.write(CONTENT_DISPOSITION_BYTES);
        out.write(QUOTE_BYTES);
        out.write(nameBytes);
        out.write(QUOTE_BYTES);
        
        // Filename part
        out.write(FILENAME_BYTES);
        out.write(QUOTE_BYTES);
        // The same name bytes are reused as the filename, so name and filename always match; the
        // header then reads form-data; name="x"; filename="x" for a part named x.
        out.write(nameBytes);
        out.write(QUOTE_BYTES);
    }
}
