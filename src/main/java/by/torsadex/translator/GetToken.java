package by.torsadex.translator;

import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches an access token from the translation service at the system property translator.url.
 * On a failure the task cancels itself, so that get() throws in Main.
 */
public class GetToken extends AsyncTask<Void, Void, String> {
    @Override
    protected String doInBackground(Void... params) {
        try {
            return post("/token", null, "");
        } catch (Exception e) {
            Log.i("log", "GetToken error - " + e.getMessage());
            cancel(false);
            return null;
        }
    }

    /** POSTs the body as UTF-8 text to the service and returns its answer; a 4xx or 5xx status throws. */
    static String post(String path, String token, String body) throws Exception {
        URL url = new URL(System.getProperty("translator.url", "http://localhost:8080") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        if (connection.getResponseCode() >= 400) {
            throw new Exception("status " + connection.getResponseCode());
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }
}
