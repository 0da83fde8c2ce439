/*
 * doInBackground fetches the station's /7.html page on a worker thread, reads the whole body into
 * memory and hands it to ShoutcastMetadata.parse; onPostExecute passes the result to the Listener
 * on the main thread.
 */
package com.pelvitia.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Asks a live stream's station for its figures on /7.html; a station that does not answer gives empty(). */
public class ShoutcastMetadataTask extends MetadataTask<String, ShoutcastMetadata> {
    public interface Listener {
        void onMetadataLoaded(ShoutcastMetadata metadata);
    }

    private final Listener shoutcastListener;

    public ShoutcastMetadataTask(Listener listener) {
        // No MetadataTask listener is given; the result reaches shoutcastListener through
        // onPostExecute instead.
        super(null);
        this.shoutcastListener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // Stations answer /7.html to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            }
            return ShoutcastMetadata.parse(page.toString("UTF-8"));
        } catch (IOException e) {
            return ShoutcastMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        shoutcastListener.onMetadataLoaded(metadata);
    }
}
