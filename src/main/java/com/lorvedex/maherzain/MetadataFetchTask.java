package com.lorvedex.maherzain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast server's 7.html page; gives
 * StreamInfo.none() when the server can't be reached or answers something else.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamInfo> {

    public MetadataFetchTask(ResultProcessor<StreamInfo> processor) {
        super(processor);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // SHOUTcast serves the status page to browsers only.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamInfo.none();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, n);
                }
                StreamInfo info = StreamInfo.parse(out.toString("UTF-8"));
                return info != null ? info : StreamInfo.none();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamInfo.none();
        }
    }
}
