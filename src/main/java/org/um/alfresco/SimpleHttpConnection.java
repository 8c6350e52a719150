/*
 * Fetches a URL over HTTP and returns its body as bytes, or as a string decoded with the platform
 * default charset. The body is read in 8192-byte chunks, stopping at the declared Content-Length
 * when the server sends one and otherwise reading until end of stream.
 */
package org.um.alfresco;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.alfresco.repo.processor.BaseProcessorExtension;

public class SimpleHttpConnection extends BaseProcessorExtension
{
    public String getContentAsString(String url) throws Exception {
        return new String(getContent(url));
    }

    public byte[] getContent(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.connect();
        int length = con.getContentLength();
        InputStream is = con.getInputStream();        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int numread = 0;
        try {
            // With length 10000 the first read asks for 8192 bytes and the next for min(8192,
            // 1808) = 1808, and the loop then ends on size; with length -1 it reads full buffers
            // until read returns -1.
            while((length < 0 || out.size() < length)
                    && (numread=is.read(buffer, 0, length < 0 ? buffer.length : Math.min(buffer.length, length - out.size()))) >= 0 ) {
                out.write(buffer, 0, numread);
            }
        } finally {
            is.close();
        }
        return out.toByteArray();
    }
    
}
