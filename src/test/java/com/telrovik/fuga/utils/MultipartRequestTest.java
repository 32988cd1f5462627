/*
 * Encodes one text field and two files, one of them never written to disk. It then reads the
 * boundary back from the content type and checks each part's framing, the image/jpeg type given to
 * the .jpg file, that the absent file is left out, and that the closing delimiter comes last.
 */
package com.telrovik.fuga.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MultipartRequestTest {

    @Test
    public void bodyHoldsParamsAndExistingFilesOnly() throws Exception {
        File picture = File.createTempFile("party", ".jpg");
        Files.write(picture.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
        Map<String, String> params = new HashMap<>();
        params.put("title", "Rooftop dinner");
        Map<String, File> files = new HashMap<>();
        files.put("picture", picture);
        // Same folder as the temp file but never written, so it is absent and must not appear in
        // the body.
        files.put("logo", new File(picture.getParent(), "gone.jpg"));

        MultipartRequest request = new MultipartRequest("https://eventapp.example/api/newevent", null, null, files, params);
        // The boundary is everything after "boundary=" in the header; indexing [1] fails if that
        // marker is missing.
        String boundary = request.getBodyContentType().split("boundary=")[1];
        String body = new String(request.getBody(), StandardCharsets.UTF_8);

        assertTrue(request.getBodyContentType().startsWith("multipart/form-data"));
        assertTrue(body.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nRooftop dinner\r\n"));
        assertTrue(body.contains("name=\"picture\"; filename=\"" + picture.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\njpeg bytes\r\n"));
        assertFalse(body.contains("name=\"logo\""));
        assertTrue(body.endsWith("--" + boundary + "--\r\n"));
        picture.delete();
    }
}
