package com.lorvedex.maherzain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast server's 7.html page. When that fails the
 * listener gets StreamInfo.none(), then onFailure with the stream's address and what failed.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamInfo> {
    /** The server could not be reached. */
    public static final int FAIL_NO_ANSWER = -1;
    /** The server answered with something other than a status page. */
    public static final int FAIL_NOT_STATUS_PAGE = -3;

    /** Receives a live stream's status, or the failure of its fetch. */
    public interface AudioItemListener extends ResultProcessor<StreamInfo> {
        void onFailure(String html, int failType);
    }

    private final AudioItemListener listener;
    private String uri;
    private int failType;

    public MetadataFetchTask(AudioItemListener listener) {
        super(listener);
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        uri = uris[0];
        // Assumed until a page parses, so every early return of none() below reports a non-status
        // answer.
        failType = FAIL_NOT_STATUS_PAGE;
        try {
            URL stream = new URL(uris[0]);
            // Same protocol, host and port as the stream, with the path replaced by /7.html; port
            // -1 means the protocol's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // SHOUTcast serves the status page to browsers only.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any answer but 200 counts as not a status page, not as no answer.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamInfo.none();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // A cancel stops the read early; what arrived so far still goes to the parser.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, n);
                }
                StreamInfo info = StreamInfo.parse(out.toString("UTF-8"));
                if (info == null) {
                    return StreamInfo.none();
                }
                failType = 0;
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed address lands here too, since MalformedURLException is an IOException.
            failType = FAIL_NO_ANSWER;
            return StreamInfo.none();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo result) {
        super.onPostExecute(result);
        // 0 is set only after a parsed page.
        if (failType != 0) {
            listener.onFailure(uri, failType);
        }
    }
}
