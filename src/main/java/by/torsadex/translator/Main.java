/*
 * Translates text that is typed, dictated or pasted into a chosen output language, reads either
 * text aloud, and copies or shares the result. onCreate wires the views and restores the saved
 * output language. btnTranslateMe gets a token from GetToken, then hands the text, lang_output and
 * the token to GetTranslate; element 0 of the result fills the result box and element 2 becomes
 * lang_input. btnLangSetText persists lang_output each time it refreshes the language button.
 * speakNow creates a TextToSpeech instance per request, and recording, translating, opening the
 * language list and pausing all shut it down first.
 */
package by.torsadex.translator;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;

public class Main extends Activity {
    /**
     * Preference key under which lang_output is stored in the "settings" file.
     */
    private final String LANG_OUTPUT = "lang_output";

    /**
     * Source language code from the last translation. It is "?" before any translation and "-"
     * after a clear, and is used as the speech locale of the input text and in the shared message.
     */
    private String lang_input = "?";
    private String lang_output = "en";
    /**
     * Set by the first back press and cleared in onPause, so a second press quits only if the
     * activity was not paused in between.
     */
    private Boolean exitNow = false;
    /**
     * Busy flag that stops a second translation from starting. It is true from the accepted tap
     * until the request ends.
     */
    private Boolean btnTranslateMeStatusOn = false;
    private String accessToken = null;
    private SharedPreferences mSettings;
    private TextToSpeech textToSpeech;
    private EditText textToTranslate;
    private EditText textTranslated;
    private TextView btnLangOutputTextView;
    private ImageView btnTranslateMe;
    private RelativeLayout langList;

    /**
     * Display labels index-aligned with lang, so list position 5, "EN (English)", selects lang[5],
     * "en". Both arrays must keep the same order and length.
     */
    private final String[] langOpis = new String[]{
            "AR (Arabic)", "BG (Bulgarian)", "HR (Croatian)", "CS (Czech)", "DA (Danish)", "EN (English)", "ET (Estonian)", "FI (Finnish)", "FR (French)", "DE (German)",
            "EL (Greek)", "HI (Hindi)", "HU (Hungarian)", "ID (Indonesian)", "IT (Italian)", "JA (Japanese)", "KO (Korean)", "LV (Latvian)",
            "LT (Lithuanian)", "NO (Norwegian)", "PL (Polish)", "PT (Portuguese)", "RO (Romanian)", "RU (Russian)", "SK (Slovak)", "SL (Slovenian)", "ES (Spanish)", "SV (Swedish)",
            "TH (Thai)", "TR (Turkish)", "UK (Ukrainian)", "VI (Vietnamese)"};
    private final String[] lang = new String[]{
            "ar", "bg", "hr", "cs", "da", "en", "et", "fi", "fr", "de",
            "el", "hi", "hu", "id", "it", "ja", "ko", "lv",
            "lt", "no", "pl", "pt", "ro", "ru", "sk", "sl", "es", "sv",
            "th", "tr", "uk", "vi"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        btnTranslateMe = findViewById(R.id.btnTranslateMe);
        btnLangOutputTextView = findViewById(R.id.btnLangOutputTextView);
        langList = findViewById(R.id.langlist);
        ListView lv = findViewById(R.id.lv);
        textToTranslate = findViewById(R.id.textToTranslate);
        textTranslated = findViewById(R.id.textTranslated);
        // With no key listener the result box still shows text but cannot be edited from the
        // keyboard.
        textTranslated.setKeyListener(null);

        lv.setAdapter(new ArrayAdapter<>(this, R.layout.langlist, langOpis));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                langList.setVisibility(View.INVISIBLE);
                lang_output = lang[position];
                btnLangSetText();
            }
        });

        mSettings = getSharedPreferences("settings", MODE_PRIVATE);
        // The default "en" stays when nothing was saved.
        if (mSettings.contains(LANG_OUTPUT)) lang_output = mSettings.getString(LANG_OUTPUT, "en");
        // Also writes the restored value back to preferences before showing it.
        btnLangSetText();

        AdView mAdView = findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * 159 is the request code used by btn_record. Every other result, a cancelled recognition
     * included, shows the "not available" toast. On success the first recognized phrase replaces
     * the input text.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 159 && resultCode == RESULT_OK) {
            ArrayList<String> resultOf = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            textToTranslate.setText(resultOf.get(0));
        } else {
            showToast("not available on this device..");
        }
    }

    /**
     * Stops and releases any speech in progress before opening the recognizer. A failure to start
     * recognition is only logged.
     */
    public void btn_record(View v) {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        try {
            Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak please..");
            startActivityForResult(speechIntent, 159);
        } catch (Exception e) {
            Log.i("log", "btn_record error - " + e.getMessage());
        }
    }

    /**
     * "textTranslated" selects the result box and lang_output; any other value selects the input
     * box and lang_input. The engine initializes asynchronously, so the language is set and speech
     * starts in onInit. The previous engine is closed first so only one exists.
     */
    private void speakNow(final String up_or_down) {
        textToSpeechClose();

        textToSpeech = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            try {
                                Locale loc;
                                if (up_or_down.equals("textTranslated")) {
                                    loc = new Locale(lang_output);
                                } else {
                                    loc = new Locale(lang_input);
                                }
                                textToSpeech.setLanguage(loc);
                                if (up_or_down.equals("textTranslated")) {
                                    textToSpeech.speak(String.valueOf(textTranslated.getText()), TextToSpeech.QUEUE_FLUSH, null);
                                } else {
                                    textToSpeech.speak(String.valueOf(textToTranslate.getText()), TextToSpeech.QUEUE_FLUSH, null);
                                }
                            } catch (Exception e) {
                                showToast("not available on this device..");
                            }
                        } else {
                            showToast("not available on this device..");
                        }
                    }
                });
    }

    /**
     * Acts only when idle and the trimmed input is not empty. It shows the wait icon, then runs
     * the request 500 ms later on the main thread; each get() waits there for its task's result.
     */
    public void btnTranslateMe(View v) {
        if (!btnTranslateMeStatusOn && !String.valueOf(textToTranslate.getText()).trim().equals("")) {
            textToSpeechClose();
            btnTranslateMeStatusOn = true;
            btnTranslateMe.setImageResource(R.drawable.btn_tr_it_wait);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        accessToken = new GetToken().execute().get();
                    } catch (Exception ignored) {
                        accessToken = null;
                        btnTranslateMe.setImageResource(R.drawable.btn_tr_it);
                        btnTranslateMeStatusOn = false;
                    } finally {
                        if (accessToken != null) {
                            try {
                                // The trimmed input, the target code and the token go to
                                // GetTranslate. Index 0 of the reply is the translated text and
                                // index 2 the detected source code.
                                String[] tempResult = new GetTranslate().execute(String.valueOf(textToTranslate.getText()).trim(), lang_output, accessToken).get();
                                Log.i("log", "tempResult:\n1- " + tempResult[0] + "\n2- " + tempResult[1] + "\n3- " + tempResult[2]);
                                textTranslated.setText(tempResult[0]);
                                lang_input = tempResult[2];
                                btnLangSetText();
                            } catch (Exception e) {
                                showToast("server ansver error - \n" + e.getMessage());
                            } finally {
                                btnTranslateMe.setImageResource(R.drawable.btn_tr_it);
                                btnTranslateMeStatusOn = false;
                            }
                        }
                    }
                }
            }, 500);

        }
    }

    public void btnSpeakTextToTranslate(View v) {
        if (!String.valueOf(textToTranslate.getText()).trim().equals("")) {
            speakNow("textToTranslate");
        }
    }

    public void btnSpeakTextTranslated(View v) {
        if (!String.valueOf(textTranslated.getText()).trim().equals("")) {
            speakNow("textTranslated");
        }
    }

    /**
     * Saves lang_output and shows it uppercased on the button, so "de" appears as "DE". The label
     * is set in finally, so it still updates when saving throws.
     */
    private void btnLangSetText() {
        try {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString(LANG_OUTPUT, lang_output);
            editor.apply();
        } catch (Exception e) {
            Log.i("log", "write_lang error - " + e.getMessage());
        } finally {
            btnLangOutputTextView.setText(lang_output.toUpperCase());
        }
    }

    /**
     * Releases the engine without stop() and only logs any exception.
     */
    private void textToSpeechClose() {
        try {
            if (textToSpeech != null) {
                textToSpeech.shutdown();
                textToSpeech = null;
            }
        } catch (Exception e) {
            Log.i("log", "textToSpeechClose error - " + e.getMessage());
        }
    }

    /**
     * "-" marks that no source language is known once both boxes are emptied.
     */
    public void btnClearText(View v) {
        lang_input = "-";
        btnLangSetText();
        textToTranslate.setText("");
        textTranslated.setText("");
    }

    public void btnPasteTextFromBuffer(View v) {
        try {
            ClipboardManager paste = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Pastes only when the clipboard holds text, trimmed of surrounding whitespace, using
            // the older android.text clipboard API.
            if (paste.hasText()) {
                showToast("pasted..");
                textToTranslate.setText(paste.getText().toString().trim());
            }
        } catch (Exception e) {
            showToast("not available on this device..");
        }
    }

    public void btnCopyResultToBuffer(View v) {
        try {
            ClipboardManager copy = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            copy.setText(String.valueOf(textTranslated.getText()));
            if (copy.hasText()) showToast("copied..");
        } catch (Exception e) {
            showToast("not available on this device..");
        }
    }

    public void btnShareResult(View v) {
        // Needs both boxes non-empty, checked without trimming. With "de" to "en", the body reads
        // "Original (de): Hallo", a dashed separator line, then "Result (en): Hello".
        if (!String.valueOf(textToTranslate.getText()).equals("") && !String.valueOf(textTranslated.getText()).equals("")) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            String shareBody = "Original (" + lang_input + "): " + textToTranslate.getText().toString() + "\n- - - - - - -\n" + "Result (" + lang_output + "): " + textTranslated.getText().toString();
            String shareSub = "Translation result:";
            share.putExtra(Intent.EXTRA_TEXT, shareBody);
            share.putExtra(Intent.EXTRA_SUBJECT, shareSub);
            startActivity(Intent.createChooser(share, shareSub));
        } else {
            showToast("nothing to share");
        }
    }

    /**
     * Silences speech before showing the language list.
     */
    public void btnLangOutputClick(View v) {
        textToSpeechClose();
        langList.setVisibility(View.VISIBLE);
    }

    public void langListClose(View v) {
        langList.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open language list; otherwise it needs two presses to quit.
        if (langList.getVisibility() == View.VISIBLE) {
            langList.setVisibility(View.INVISIBLE);
        } else {
            if (exitNow) {
                if (textToSpeech != null) textToSpeech.shutdown();
                finish();
            } else {
                exitNow = true;
                showToast("to quit app - tap again");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen resets the exit confirmation and releases speech.
        exitNow = false;
        textToSpeechClose();
    }

    /**
     * Short toast centered vertically on screen.
     */
    private void showToast(String text) {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

}
