/*
 * Runs in the background to fetch a live stream's SHOUTcast statistics. It builds the 7.html
 * address from the stream URL and asks for the page as a browser would. It reads at most about 8K
 * characters as UTF-8 and hands the text to StreamMetadata.parse. A connection failure, a non-200
 * answer or a malformed URL all give the empty instance.
 */
package com.beltevo.musiclyricsbest.insurance;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of a live stream from the 7.html page of the SHOUTcast server the stream
 * comes from (scheme://host:port/7.html). Any failure gives StreamMetadata.empty().
 */
public class StreamMetadataTask extends MetadataTask<String> {
    /**
     * The same limit applies to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 5000;
    /**
     * 7.html is one short line; reading stops here in case the server sends audio instead.
     */
    private static final int MAX_CHARS = 8192;

    public StreamMetadataTask(StreamMetadata.Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        try {
            URL streamUrl = new URL(params[0]);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast v1 server answers with the stream, not the page, unless the client
            // says it is a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200, such as a 404 from a server without the page, gives
                // the empty instance.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamMetadata.empty();
                }
                StringBuilder page = new StringBuilder();
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                try {
                    char[] buffer = new char[1024];
                    int count;
                    // The limit is checked before each read, so the page can grow to at most 8192
                    // + 1023 = 9215 characters.
                    while ((page.length() < MAX_CHARS) && ((count = reader.read(buffer)) != -1)) {
                        page.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                html = page.toString();
                return StreamMetadata.parse(html);
            } finally {
                // Runs on every path, including the early return on a bad status.
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamMetadata.empty();
        } catch (RuntimeException e) {
            // e.g. a uri that is not a URL at all
            return StreamMetadata.empty();
        }
    }
}
