package com.daltavik.gematakbiridulfitrioffline;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html status page of a SHOUTcast stream's server. A page that can't be parsed is
 * reported with error type -1 and its text, so the caller can keep it as the last bad page.
 */
public class ShoutcastInfoTask extends MetadataTask<String> {
    public ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        Uri stream = Uri.parse(params[0]);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(stream.getScheme() + "://" + stream.getAuthority() + "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // SHOUTcast answers browsers with the page, and players with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                out.write(buffer, 0, count);
            }
            in.close();
            String html = out.toString("UTF-8");
            ShoutcastInfo info = ShoutcastInfo.parse(html);
            if (info == null) {
                errorText = html;
                errorType = -1;
            }
            return info;
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
