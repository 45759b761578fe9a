// Stand-in for Google Drive's files API (v3) over HTTP on localhost, files kept in memory: answers the requests DriveServiceHelper sends.
package com.google.api.services.drive.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;

/**
 * Point the app at it with the system property "mango.drive.url" set to {@link #getUrl()} (read by
 * DriveServiceHelper.setDriveService). Requests answered:
 * <ul>
 * <li>POST /upload/drive/v3/files?uploadType=multipart (JSON metadata part + content part) or
 * ?uploadType=media (content only): stores a new file, answers its metadata JSON;</li>
 * <li>GET /drive/v3/files/{id}?alt=media (also under /download/): the content, honouring a
 * "bytes=a-b" Range with 206; without alt=media: the metadata JSON.</li>
 * </ul>
 * Unknown ids give Drive's 404 error JSON.
 */
public final class LocalDriveServer {

    private static final Pattern FILE_PATH = Pattern.compile("^(?:/download)?/drive/v3/files/([^/]+)$");
    private static final String UPLOAD_PATH = "/upload/drive/v3/files";

    private static Server server;

    private LocalDriveServer() {
    }

    /**
     * Starts the server on the port (0 picks a free one), replacing a server started before.
     */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            server.stop();
        }
        server = new Server(port);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    /**
     * The root URL to give the Drive client, e.g. http://localhost:8089/.
     */
    public static synchronized String getUrl() {
        if (server == null) {
            throw new IllegalStateException("LocalDriveServer is not started");
        }
        return "http://localhost:" + server.getListeningPort() + "/";
    }

    private static final class StoredFile {
        final String id;
        final String name;
        final String mimeType;
        final byte[] content;

        StoredFile(String id, String name, String mimeType, byte[] content) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.content = content;
        }

        String metadataJson() {
            try {
                return new JSONObject().put("kind", "drive#file").put("id", id).put("name", name)
                        .put("mimeType", mimeType).put("size", String.valueOf(content.length)).toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Server extends NanoHTTPD {
        private final Map<String, StoredFile> files = new ConcurrentHashMap<>();

        Server(int port) {
            super("localhost", port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            try {
                String path = session.getUri();
                Map<String, String> params = session.getParms();
                if (session.getMethod() == Method.POST && UPLOAD_PATH.equals(path)) {
                    return create(session, params.get("uploadType"));
                }
                Matcher matcher = FILE_PATH.matcher(path);
                if (session.getMethod() == Method.GET && matcher.matches()) {
                    StoredFile file = files.get(matcher.group(1));
                    if (file == null) {
                        return error(Response.Status.NOT_FOUND, "File not found: " + matcher.group(1) + ".");
                    }
                    if ("media".equals(params.get("alt"))) {
                        return media(file, session.getHeaders().get("range"));
                    }
                    return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", file.metadataJson());
                }
                return error(Response.Status.NOT_FOUND, "Not Found");
            } catch (Exception e) {
                return error(Response.Status.BAD_REQUEST, String.valueOf(e.getMessage()));
            }
        }

        private Response create(IHTTPSession session, String uploadType) throws Exception {
            byte[] body = readBody(session);
            String contentType = session.getHeaders().get("content-type");
            String name = "Untitled";
            String mimeType = contentType;
            byte[] content = body;

            if ("multipart".equals(uploadType)) {
                String boundary = boundaryOf(contentType);
                byte[][] parts = splitMultipart(body, boundary);
                if (parts.length != 2) {
                    return error(Response.Status.BAD_REQUEST, "Expected a metadata part and a media part");
                }
                JSONObject metadata = new JSONObject(new String(partBody(parts[0]), StandardCharsets.UTF_8));
                name = metadata.optString("name", name);
                mimeType = metadata.has("mimeType") ? metadata.optString("mimeType") : partContentType(parts[1]);
                content = partBody(parts[1]);
            } else if (!"media".equals(uploadType)) {
                return error(Response.Status.BAD_REQUEST, "Unsupported uploadType: " + uploadType);
            }

            StoredFile file = new StoredFile(UUID.randomUUID().toString().replace("-", ""), name, mimeType, content);
            files.put(file.id, file);
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", file.metadataJson());
        }

        private Response media(StoredFile file, String range) {
            int length = file.content.length;
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring("bytes=".length()).split("-", 2);
                int start = Integer.parseInt(bounds[0].trim());
                int end = bounds.length > 1 && !bounds[1].trim().isEmpty()
                        ? (int) Math.min(length - 1, Long.parseLong(bounds[1].trim())) : length - 1;
                if (start >= length && length > 0) {
                    Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                    response.addHeader("Content-Range", "bytes */" + length);
                    return response;
                }
                if (length > 0) {
                    Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, file.mimeType,
                            new ByteArrayInputStream(file.content, start, end - start + 1), end - start + 1);
                    response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
                    return response;
                }
            }
            return newFixedLengthResponse(Response.Status.OK, file.mimeType, new ByteArrayInputStream(file.content), length);
        }

        private static Response error(Response.Status status, String message) {
            String json;
            try {
                json = new JSONObject().put("error", new JSONObject().put("code", status.getRequestStatus())
                        .put("message", message)).toString();
            } catch (Exception e) {
                json = "{}";
            }
            return newFixedLengthResponse(status, "application/json; charset=UTF-8", json);
        }

        /**
         * The request body: fixed-length or chunked, gunzipped when sent with Content-Encoding
         * gzip (the Drive client compresses uploads).
         */
        private static byte[] readBody(IHTTPSession session) throws IOException {
            InputStream in = session.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String contentLength = session.getHeaders().get("content-length");
            if ("chunked".equalsIgnoreCase(session.getHeaders().get("transfer-encoding"))) {
                int size;
                while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                    copy(in, body, size);
                    readLine(in);
                }
                while (!readLine(in).isEmpty()) {
                    // trailer headers
                }
            } else if (contentLength != null) {
                copy(in, body, Integer.parseInt(contentLength.trim()));
            }
            if ("gzip".equalsIgnoreCase(session.getHeaders().get("content-encoding"))) {
                try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(body.toByteArray()))) {
                    ByteArrayOutputStream plain = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = gzip.read(buffer)) > 0) {
                        plain.write(buffer, 0, n);
                    }
                    return plain.toByteArray();
                }
            }
            return body.toByteArray();
        }

        private static void copy(InputStream in, ByteArrayOutputStream out, int length) throws IOException {
            byte[] buffer = new byte[8192];
            int left = length;
            while (left > 0) {
                int n = in.read(buffer, 0, Math.min(buffer.length, left));
                if (n < 0) {
                    throw new IOException("Body ended " + left + " bytes early");
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }

        private static String boundaryOf(String contentType) {
            for (String param : contentType.split(";")) {
                String p = param.trim();
                if (p.startsWith("boundary=")) {
                    String boundary = p.substring("boundary=".length());
                    return boundary.startsWith("\"") ? boundary.substring(1, boundary.length() - 1) : boundary;
                }
            }
            throw new IllegalArgumentException("No multipart boundary in " + contentType);
        }

        /**
         * The parts (headers and body) between "--boundary" delimiters, without the CRLF that ends
         * each part.
         */
        private static byte[][] splitMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
            List<byte[]> parts = new ArrayList<>();
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int partStart = pos + delimiter.length;
                if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                    break;
                }
                partStart += 2; // CRLF after the delimiter
                int next = indexOf(body, delimiter, partStart);
                if (next < 0) {
                    break;
                }
                int partEnd = next - 2; // CRLF before the next delimiter
                byte[] part = new byte[Math.max(0, partEnd - partStart)];
                System.arraycopy(body, partStart, part, 0, part.length);
                parts.add(part);
                pos = next;
            }
            return parts.toArray(new byte[0][]);
        }

        private static byte[] partBody(byte[] part) {
            int headersEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0);
            int start = headersEnd < 0 ? 0 : headersEnd + 4;
            byte[] body = new byte[part.length - start];
            System.arraycopy(part, start, body, 0, body.length);
            return body;
        }

        private static String partContentType(byte[] part) {
            int headersEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0);
            String headers = new String(part, 0, Math.max(0, headersEnd), StandardCharsets.US_ASCII);
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("content-type")) {
                    return line.substring(colon + 1).trim();
                }
            }
            return "application/octet-stream";
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
