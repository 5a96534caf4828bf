/*
 * Keeps one recognizer per activity: getInstance hands back the same object while the activity
 * stays the same, and startEvaluating creates the recognizer once, then starts a free-form listen
 * in the requested language. The inner listener turns the final result or an error code into a
 * JSON object, and callback runs it as a script in the web view last passed to startEvaluating,
 * calling the named page function. Only the latest web view and callback name are kept, so a
 * second start sends the answer of any listen still under way to the new target.
 */
package com.cytato.liveclass.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Speech evaluation for document pages: listens through the device's speech recognizer in the
 * given language and hands the page's callback {"text":..,"score":0-100} (score = the
 * recognizer's confidence), or {"error":code} when recognition fails. Runs on the UI thread.
 */
public class Speech {
    /**
     * Shared instance, replaced whenever getInstance is given a different activity.
     */
    private static Speech instance;
    private Activity mActivity;
    private SpeechRecognizer mRecognizer;
    private WebView mWebView;
    private String mCallback;

    private Speech(Activity activity) {
        mActivity = activity;
    }

    public static synchronized Speech getInstance(Activity activity) {
        // Activities are compared by identity, so another activity gets a fresh object with its
        // own recognizer rather than one bound to the previous activity.
        if (instance == null || instance.mActivity != activity) {
            instance = new Speech(activity);
        }
        return instance;
    }

    public void startEvaluating(String lang, WebView webView, String callbackName) {
        mWebView = webView;
        mCallback = callbackName;
        // Recognizer and listener are made on the first start and reused for every later start on
        // this instance.
        if (mRecognizer == null) {
            mRecognizer = SpeechRecognizer.createSpeechRecognizer(mActivity);
            mRecognizer.setRecognitionListener(new Listener());
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        mRecognizer.startListening(intent);
    }

    public void stopEvaluating() {
        if (mRecognizer != null) {
            mRecognizer.stopListening();
        }
    }

    private void callback(final JSONObject result) {
        if (mWebView == null || mCallback == null) {
            return;
        }
        // The argument is the JSON text of the result; the try/catch keeps a missing or throwing
        // page function from surfacing as a script error.
        final String js = String.format(Locale.ENGLISH, "javascript:try{%s(%s);}catch(e){}", mCallback, result.toString());
        // The script is posted to the web view's own thread before it is loaded.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(js);
            }
        });
    }

    private class Listener implements RecognitionListener {
        @Override
        public void onResults(Bundle results) {
            ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
            JSONObject result = new JSONObject();
            try {
                // Only the first hypothesis is reported; a missing or empty list gives an empty
                // text instead of failing.
                result.put("text", texts == null || texts.isEmpty() ? "" : texts.get(0));
                // Confidence is scaled and rounded, e.g. 0.873 becomes 87; without confidence
                // scores the score is 0.
                result.put("score", scores == null || scores.length == 0 ? 0 : Math.round(scores[0] * 100));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback(result);
        }

        @Override
        public void onError(int error) {
            JSONObject result = new JSONObject();
            try {
                // The recognizer's error code is passed on unchanged.
                result.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback(result);
        }

        /**
         * The remaining listener events are not used.
         */
        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
