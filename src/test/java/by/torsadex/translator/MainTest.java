/*
 * Robolectric tests that drive the Main activity through its views and check labels, toasts,
 * started intents, the clipboard, saved settings and text-to-speech shadows. Each test gets a
 * freshly set-up activity from the field initializers, and small helpers wrap clicks, the language
 * list, the share chooser and the translate button's image. The translation test points GetToken
 * and GetTranslate at a local TranslatorServer through the translator.url system property, first
 * at a port where nothing listens and then at a running server.
 */
package by.torsadex.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import translator.TranslatorServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * JUnit builds a new MainTest for each test method, so every test starts from its own
     * activity, already created, started and resumed by setup().
     */
    private final ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
    private final Main main = controller.get();

    private TextView text(int id) {
        return main.findViewById(id);
    }

    private String shown(int id) {
        return text(id).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    /**
     * A second, freshly launched activity shows only what persisted, which is how the tests check
     * that a language was saved.
     */
    private String relaunchedLabel() {
        Main next = Robolectric.buildActivity(Main.class).setup().get();
        return ((TextView) next.findViewById(R.id.btnLangOutputTextView)).getText().toString();
    }

    /**
     * Opens the list by tapping the target-language label, then taps the row at the given
     * position; the tests expect row 8 to be French and row 9 German.
     */
    private void chooseLanguage(int position) {
        click(R.id.btnLangOutputTextView);
        ListView lv = main.findViewById(R.id.lv);
        lv.performItemClick(null, position, position);
    }

    /**
     * The share button starts a chooser, and the text sits on the intent wrapped in its
     * EXTRA_INTENT; if nothing was started this throws, so the empty case is checked without this
     * helper.
     */
    private String shareText() {
        click(R.id.btnShareResult);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The resource id recorded by the Robolectric shadow tells the idle and waiting images apart.
     */
    private int buttonArt() {
        ImageView button = main.findViewById(R.id.btnTranslateMe);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private void translate() {
        click(R.id.btnTranslateMe);
        // Advances the main looper by 500 ms of simulated time so results posted back from the
        // background task can reach the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void launchShowsTheSavedTargetLanguageAndLoadsTheAd() {
        assertEquals("EN", shown(R.id.btnLangOutputTextView));
        // The AdView stub sets the text Ad only in loadAd, so this shows the ad was requested at
        // launch.
        assertEquals("Ad", shown(R.id.adView));
        // commit() writes at once, so the relaunch right after reads ja and shows it in capitals.
        main.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("lang_output", "ja").commit();
        assertEquals("JA", relaunchedLabel());
    }

    @Test
    public void aTappedRowSetsAndSavesTheLanguageAndCloseOrBackKeepIt() {
        View list = main.findViewById(R.id.langlist);
        chooseLanguage(9);
        assertEquals("DE", shown(R.id.btnLangOutputTextView));
        assertEquals("de", main.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("lang_output", null));
        assertEquals(View.INVISIBLE, list.getVisibility());

        click(R.id.btnLangOutputTextView);
        assertEquals(View.VISIBLE, list.getVisibility());
        click(R.id.langListClose);
        assertEquals(View.INVISIBLE, list.getVisibility());
        click(R.id.btnLangOutputTextView);
        // Back while the list is open must only close it: no quit-prompt toast and no finish.
        main.onBackPressed();
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(main.isFinishing());

        assertEquals("DE", relaunchedLabel());
    }

    @Test
    public void speaksEachFieldInItsLanguageAndBlankFieldsNot() {
        click(R.id.btnSpeakTextToTranslate);
        click(R.id.btnSpeakTextTranslated);
        // Blank fields create no speech engine at all.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        text(R.id.textTranslated).setText("bonjour");
        chooseLanguage(8);
        click(R.id.btnSpeakTextTranslated);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test delivers the init result by hand; the text is expected to be spoken only after
        // it, in the language of its field.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("bonjour", engine.getLastSpokenText());
        assertEquals(new Locale("fr"), engine.getCurrentLanguage());

        text(R.id.textToTranslate).setText("hallo");
        click(R.id.btnSpeakTextToTranslate);
        engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("hallo", engine.getLastSpokenText());
        // With no translation done yet the source language is unknown, so the engine gets the
        // locale ?, the same mark the share text uses.
        assertEquals(new Locale("?"), engine.getCurrentLanguage());

        click(R.id.btnSpeakTextToTranslate);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("not available on this device..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceInputFillsTheSourceFieldOrSaysItIsNotAvailable() {
        ShadowActivity activity = shadowOf(main);
        click(R.id.btn_record);
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        assertEquals(159, request.requestCode);
        // Only the first of the recognizer's results is expected in the field.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("guten tag", "gut tag")));
        activity.receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("guten tag", shown(R.id.textToTranslate));

        click(R.id.btn_record);
        // A cancelled result with no data shows the toast and leaves the earlier text in place.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("not available on this device..", ShadowToast.getTextOfLatestToast());
        assertEquals("guten tag", shown(R.id.textToTranslate));
    }

    @Test
    public void pastesTheTrimmedClipboardAndCopiesTheTranslation() {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Leading and trailing spaces and the newline are expected to be trimmed on paste.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "  hello world \n"));
        click(R.id.btnPasteTextFromBuffer);
        assertEquals("hello world", shown(R.id.textToTranslate));
        assertEquals("pasted..", ShadowToast.getTextOfLatestToast());

        text(R.id.textTranslated).setText("hallo welt");
        click(R.id.btnCopyResultToBuffer);
        assertEquals("hallo welt", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("copied..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearEmptiesBothFieldsAndForgetsTheSourceLanguage() {
        text(R.id.textToTranslate).setText("hallo");
        text(R.id.textTranslated).setText("hello");
        click(R.id.btnClearText);
        assertEquals("", shown(R.id.textToTranslate));
        assertEquals("", shown(R.id.textTranslated));
        text(R.id.textToTranslate).setText("a");
        text(R.id.textTranslated).setText("b");
        // After clearing, the source language reads - instead of the ? of a fresh launch, while
        // the target stays en.
        assertEquals("Original (-): a\n- - - - - - -\nResult (en): b", shareText());
    }

    @Test
    public void sharesBothTextsOrSaysThereIsNothing() {
        text(R.id.textToTranslate).setText("hallo");
        click(R.id.btnShareResult);
        // With the translation empty, no chooser starts.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("nothing to share", ShadowToast.getTextOfLatestToast());

        text(R.id.textTranslated).setText("hello");
        assertEquals("Original (?): hallo\n- - - - - - -\nResult (en): hello", shareText());
    }

    @Test
    public void backQuitsOnTheSecondPressUnlessThePauseResetIt() {
        main.onBackPressed();
        assertEquals("to quit app - tap again", ShadowToast.getTextOfLatestToast());
        // A pause and resume disarm the first press, so the next press only prompts again and the
        // third one finishes.
        controller.pause().resume();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void translatesIntoTheChosenLanguageOnceTheServiceAnswers() throws Exception {
        // Port 0 takes a free port, and stopping the server at once leaves a URL where nothing
        // listens, so this first translation fails: idle button image and no result.
        HttpServer server = TranslatorServer.start(0);
        int port = server.getAddress().getPort();
        server.stop(0);
        System.setProperty("translator.url", "http://localhost:" + port);
        text(R.id.textToTranslate).setText("  Hallo Welt!  ");
        translate();
        assertEquals(R.drawable.btn_tr_it, buttonArt());
        assertEquals("", shown(R.id.textTranslated));

        // Reusing the same port makes the property set above reach the running server.
        server = TranslatorServer.start(port);
        try {
            click(R.id.btnTranslateMe);
            // Before the looper runs, the button shows its waiting image.
            assertEquals(R.drawable.btn_tr_it_wait, buttonArt());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The server detects German from hallo and welt, takes lower-case words from its table
            // and keeps the punctuation; the result carries no surrounding spaces.
            assertEquals("hello world!", shown(R.id.textTranslated));
            assertEquals(R.drawable.btn_tr_it, buttonArt());
            // The detected language from the answer's from field shows up in the share text.
            assertTrue(shareText().startsWith("Original (de): "));

            chooseLanguage(8);
            translate();
            // The field still holds the German text, now turned into French.
            assertEquals("bonjour monde!", shown(R.id.textTranslated));

            // trim() keeps an em space, so the service gets a text that it refuses as blank
            text(R.id.textToTranslate).setText("\u2003");
            translate();
            // The server answers 400 on blank text, GetTranslate cancels itself, and a toast
            // reports it while the button returns to idle.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("server ansver error"));
            assertEquals(R.drawable.btn_tr_it, buttonArt());

            // A plain space trims to nothing, so no request starts and the button never shows its
            // waiting image, even without idling.
            text(R.id.textToTranslate).setText(" ");
            click(R.id.btnTranslateMe);
            assertEquals(R.drawable.btn_tr_it, buttonArt());
        } finally {
            server.stop(0);
        }
    }
}
