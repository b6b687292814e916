package fr.evdaro.ayatalkursi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, /7.html on the stream's host, whose body is one line
 * "current,status,peak,max,unique,bitrate,song title".
 */
final class ContentLoadTask extends DecodeTask<String, ShoutcastMetadata> {
    private final ShoutcastMetadataListener listener;

    ContentLoadTask(ShoutcastMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // The server sends the page only to a browser; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                // Tags are stripped because the line arrives wrapped in HTML. The limit of 7 keeps
                // commas in the title: "5,1,9,100,4,128,A, B" gives "A, B".
                String[] values = reader.readLine().replaceAll("<[^>]*>", "").split(",", 7);
                return new ShoutcastMetadata(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]), Integer.parseInt(values[3]), Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6]);
            } finally {
                reader.close();
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return ShoutcastMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        this.listener.onShoutcastMetadata(metadata);
    }
}
