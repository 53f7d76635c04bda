/*
 * Wraps the platform SpeechRecognizer in a single replaceable instance:
 * createMapTripSpeechRecognizer builds it for a Context, listeners are registered, and
 * startSpeechRecognition(id) starts one listening session tagged with that id. The recognizer
 * callbacks pass the recognized strings, or null on an error, to every registered listener
 * together with the id of the latest start. A 5000 ms timeout, armed when the recognizer is ready
 * for speech, stops listening if no end of speech came first. If recognition is unavailable on the
 * device, no recognizer is created and starting does nothing.
 */
package de.velravik.sound;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Zur Verwendung der Klasse muss einmal createMapTripSpeechRecognizer aufgerufen werden,
 * dann für jede Erkennung listener, die das MapTripSpeechRecognizerListener
 * Interface implementieren, registrieren und danach startSpeechRecognition
 * starten
 */
public class MapTripSpeechRecognizer
{
    /**
     * Stays null until createMapTripSpeechRecognizer runs, and becomes null again after reset.
     */
    private static MapTripSpeechRecognizer       instance                   = null;
    private Context                              context                    = null;
    /**
     * Armed in onReadyForSpeech; when it fires it stops listening and shows the "no command" toast
     * only if the session is still marked as listening.
     */
    private TimeoutHandler                       endOfSpeechHandler         = null;
    /**
     * Null when recognition is unavailable or after uninit; every use checks it first.
     */
    private SpeechRecognizer                     speechRecognizer           = null;
    private Vector<MapTripSpeechRecognizerListener> listeners                   = null;
    /**
     * Set true by startSpeechRecognition and cleared by onEndOfSpeech or the timeout, so a timeout
     * after a normal end of speech stops silently.
     */
    private boolean                              isSpeechRecognizerListening = false;
    /**
     * Every result and error callback reports this id, so it always names the most recent
     * startSpeechRecognition call.
     */
    private int                                  lastRecognizerId = -1;

    private MapTripSpeechRecognizer(Context context) {
        this.context = context;
        // Without recognition support the instance still exists, but speechRecognizer stays null
        // and starting is a no-op.
        if (SpeechRecognizer.isRecognitionAvailable(this.context))
            initSpeechRecognizer();
        // Created regardless of recognition support, so listeners can always be added.
        listeners = new Vector<MapTripSpeechRecognizerListener>();
    }

    /**
     * Creates nothing; callers get null until createMapTripSpeechRecognizer has run.
     */
    public static MapTripSpeechRecognizer Instance() {
        return instance;
    }

    /**
     * Eine bestehende Instanz wird aufgeräumt und eine neue mit dem
     * übergebenen Context erzeugt.
     */
    public static MapTripSpeechRecognizer createMapTripSpeechRecognizer(Context context) {
        // uninit destroys the old recognizer and clears its listeners, so listeners must register
        // again on the new instance.
        if(instance != null)
            instance.uninit();
        instance = new MapTripSpeechRecognizer(context);
        return instance;
    }

    public static void reset() {
        if(instance != null)
            instance.uninit();
        instance = null;
    }

    /**
     * Jeder Listener wird nur einmal registriert
     */
    public void addListener(MapTripSpeechRecognizerListener listener) {
        // contains uses equals, so an equal listener added twice is still notified only once per
        // result.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(MapTripSpeechRecognizerListener listener) {
        listeners.remove(listener);
    }

    private void initSpeechRecognizer() {
        endOfSpeechHandler = new TimeoutHandler(new TimeoutHandlerListener() {

            @Override
            public void timeout() {

                if (speechRecognizer != null) {
                    // now stop recognition because of silence
                    if (isSpeechRecognizerListening) {
                        // Toast only while the session is still marked as listening, i.e. no end
                        // of speech was reported.
                        Toast.makeText(context, "kein Kommando erkannt", Toast.LENGTH_SHORT).show();
                        isSpeechRecognizerListening = false;
                    }
                    // Stops listening even when the flag was already cleared.
                    speechRecognizer.stopListening();
                }
            }
        });
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        speechRecognizer.setRecognitionListener(new RecognitionListener() {

            @Override
            public void onRmsChanged(float rmsdB) {}

            @Override
            public void onResults(Bundle results) {
                String error = new String();
                Log.d("SpeechRecognizer", "onResults " + results);
                // Holds up to five alternatives, as limited by EXTRA_MAX_RESULTS in
                // startSpeechRecognition.
                ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Iterates the Vector directly, so listeners should not add or remove listeners
                // from inside onRecognizerResults.
                for (MapTripSpeechRecognizerListener listener : listeners)
                    listener.onRecognizerResults(lastRecognizerId, data);
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
                Log.i("SpeechRecognizer", "onReadyForSpeech");
                String txt = "Jetzt sprechen";
                Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
                // nach 5 sec stoppt er automatisch
                endOfSpeechHandler.start(5000);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                Log.i("SpeechRecognizer", "onPartialResults");
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
                Log.i("SpeechRecognizer", "onEvent");
            }

            @Override
            public void onError(int error) {
                Log.i("SpeechRecognizer", "onError");
                // A null list is how listeners learn that recognition failed.
                for (MapTripSpeechRecognizerListener listener : listeners)
                    listener.onRecognizerResults(lastRecognizerId, null);

            }

            @Override
            public void onEndOfSpeech() {
                String txt = "Spracherkennung beendet";
                Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
                Log.i("SpeechRecognizer", "onEndOfSpeech");

                speechRecognizer.stopListening();
                // Clearing the flag keeps the pending timeout from showing its "no command" toast.
                isSpeechRecognizerListening = false;
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                Log.i("SpeechRecognizer", "onError");
            }

            @Override
            public void onBeginningOfSpeech() {
                Log.i("SpeechRecognizer", "onError");
            }
        });
    }

    public void startSpeechRecognition(int id) {
        if (speechRecognizer != null) {
            // Stored before listening starts, so every callback of this session sees the new id.
            lastRecognizerId = id;
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // Caps the alternatives delivered in onResults to five.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            // Set before startListening so an immediate timeout or end of speech sees an active
            // session.
            isSpeechRecognizerListening = true;
            speechRecognizer.startListening(intent);
        }
    }

    public void uninit() {
        // Does nothing, including keeping the listeners, when no recognizer exists.
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
            speechRecognizer.destroy();
            listeners.clear();
            speechRecognizer = null;
        }
    }

}
