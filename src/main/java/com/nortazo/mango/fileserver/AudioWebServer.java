package com.nortazo.mango.fileserver;

import android.util.Log;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.utils.FileCacheUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import fi.iki.elonen.NanoHTTPD;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves downloaded book files (audio chapters, covers, manifests) to the reader at
 * http://localhost:10089?f=&lt;Base64 of the file path&gt;, the URLs that DownloadFileWorker and
 * DownloadActivity write into the offline books; a path outside those files' folders is refused.
 * The port is fixed here; start(int) is NanoHTTPD's start with a socket read timeout in
 * milliseconds. Range requests are answered with 206 so players can seek.
 */
public class AudioWebServer extends NanoHTTPD {

    private static final int PORT = 10089;

    public AudioWebServer() {
        super("localhost", PORT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            String encodedPath = getRawParameter(session.getQueryParameterString(), "f");
            if (StringUtils.isBlank(encodedPath)) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Missing parameter f");
            }
            // The raw value keeps '+' of the Base64 alphabet; only %XX escapes are decoded.
            encodedPath = URLDecoder.decode(encodedPath.replace("+", "%2B"), "UTF-8");
            String path = new String(Base64.getDecoder().decode(encodedPath), StandardCharsets.UTF_8);

            // Only files in the downloaded books' and the audio intro's folders are served.
            File file = new File(path).getCanonicalFile();
            File filesDir = MyApplication.getAppContext().getFilesDir().getCanonicalFile();
            if (!file.toPath().startsWith(new File(filesDir, FileCacheUtils.BOOK_DIR).toPath())
                    && !file.toPath().startsWith(new File(filesDir, FileCacheUtils.AUDIO_DIR).toPath())) {
                return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Forbidden");
            }
            if (!file.isFile()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }

            return serveFile(file, session.getHeaders().get("range"));
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Error");
        }
    }

    /**
     * The whole file, or the part named by a "bytes=start-end" range (end optional, or "-n" for the
     * last n bytes). A range past the end gives 416.
     */
    private Response serveFile(File file, String range) throws Exception {
        String mimeType = getMimeTypeForFile(file.getName());
        long length = file.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;

        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring("bytes=".length()).split(",")[0].trim();
            int dash = spec.indexOf('-');
            String from = spec.substring(0, dash).trim();
            String to = spec.substring(dash + 1).trim();
            if (from.isEmpty()) {
                start = Math.max(0, length - Long.parseLong(to));
            } else {
                start = Long.parseLong(from);
                if (!to.isEmpty()) {
                    end = Math.min(end, Long.parseLong(to));
                }
            }
            partial = true;
        }

        if (partial && (start >= length || start > end)) {
            Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            response.addHeader("Content-Range", "bytes */" + length);
            return response;
        }

        InputStream in = new FileInputStream(file);
        long skipped = 0;
        while (skipped < start) {
            skipped += in.skip(start - skipped);
        }

        Response response;
        if (partial) {
            response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, in, end - start + 1);
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        } else {
            response = newFixedLengthResponse(Response.Status.OK, mimeType, in, length);
        }
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    /**
     * The value of name in a query string as sent, without the '+' to space decoding of form data.
     */
    private static String getRawParameter(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}
