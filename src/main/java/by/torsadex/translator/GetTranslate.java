package by.torsadex.translator;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Translates params[0] into the language params[1] with the token params[2]. Yields the
 * translation, the target language and the detected source language. On a failure the task
 * cancels itself, so that get() throws in Main.
 */
public class GetTranslate extends AsyncTask<String, Void, String[]> {
    @Override
    protected String[] doInBackground(String... params) {
        try {
            JSONObject answer = new JSONObject(GetToken.post("/translate?to=" + URLEncoder.encode(params[1], "UTF-8"), params[2], params[0]));
            return new String[]{answer.getString("text"), answer.getString("to"), answer.getString("from")};
        } catch (Exception e) {
            Log.i("log", "GetTranslate error - " + e.getMessage());
            cancel(false);
            return null;
        }
    }
}
