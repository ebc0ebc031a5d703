/*
 * Wraps an Android TextToSpeech engine, created in the constructor, and forwards almost every call
 * to it unchanged. Three kinds of call do more: addEarcon and addSpeech given a filename resolve
 * it against the cache directory passed at construction, speak(int) turns a string resource into
 * text through the stored Context, and speak(String) always flushes the queue with no parameters.
 */
package com.lorverio.android.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class AstrientTextToSpeech {

	private TextToSpeech textToSpeech;

	private File cacheDir;
	private Context context;
	
	public AstrientTextToSpeech(Context context, TextToSpeech.OnInitListener listener, File cacheDir) {
		// The engine begins initialising here and reports to the listener when it is ready.
		this.textToSpeech = new TextToSpeech(context, listener);
		this.cacheDir = cacheDir;
		this.context = context;
	}

	public int addEarcon(String earcon, String packagename, int resourceId) {
		return this.textToSpeech.addEarcon(earcon, packagename, resourceId);
	}
	
	public int addEarcon(String earcon, String filename) {
		// The name is treated as a child of cacheDir, so "beep.wav" under cacheDir "/data/c"
		// registers "/data/c/beep.wav".
		return this.textToSpeech.addEarcon(earcon, new File(cacheDir, filename).getPath());
	}

	public int addSpeech(String text, String packagename, int resourceId) {
		return this.textToSpeech.addSpeech(text, packagename, resourceId);
	}
	
	public int addSpeech(String text, String filename) {
		// Maps the text to a sound file resolved under cacheDir, as addEarcon does.
		return this.textToSpeech.addSpeech(text, new File(cacheDir, filename).getPath());
	}
	
	public boolean areDefaultsEnforced() {
		return this.textToSpeech.areDefaultsEnforced();
	}

	/**
	 * Equality and hash come from the wrapped engine: two wrappers are equal when their engines are.
	 */
	public boolean equals(Object o) {
		return o instanceof AstrientTextToSpeech && this.textToSpeech.equals(((AstrientTextToSpeech) o).textToSpeech);
	}

	public String getDefaultEngine() {
		return this.textToSpeech.getDefaultEngine();
	}

	public Locale getLanguage() {
		return this.textToSpeech.getLanguage();
	}

	public int hashCode() {
		// Delegates like equals, so wrappers that compare equal also share a hash code.
		return this.textToSpeech.hashCode();
	}

	public int isLanguageAvailable(Locale loc) {
		return this.textToSpeech.isLanguageAvailable(loc);
	}

	public boolean isSpeaking() {
		return this.textToSpeech.isSpeaking();
	}

	public int playEarcon(String earcon, int queueMode,
			HashMap<String, String> params) {
		return this.textToSpeech.playEarcon(earcon, queueMode, params);
	}

	public int playSilence(long durationInMs, int queueMode,
			HashMap<String, String> params) {
		return this.textToSpeech.playSilence(durationInMs, queueMode, params);
	}

	public int setEngineByPackageName(String enginePackageName) {
		return this.textToSpeech.setEngineByPackageName(enginePackageName);
	}

	public int setLanguage(Locale loc) {
		return this.textToSpeech.setLanguage(loc);
	}

	public int setOnUtteranceCompletedListener(
			TextToSpeech.OnUtteranceCompletedListener listener) {
		return this.textToSpeech.setOnUtteranceCompletedListener(listener);
	}

	public int setPitch(float pitch) {
		return this.textToSpeech.setPitch(pitch);
	}

	public int setSpeechRate(float speechRate) {
		return this.textToSpeech.setSpeechRate(speechRate);
	}

	public void shutdown() {
		this.textToSpeech.shutdown();
	}

	public int speak(String text, int queueMode, HashMap<String, String> params) {
		return this.textToSpeech.speak(text, queueMode, params);
	}

	public int speak(int resId) {
		// Looks up the resource text through the stored Context and speaks it via speak(String),
		// so it also flushes the queue.
		return speak(this.context.getString(resId));
	}
	
	public int speak(String text) {
		// QUEUE_FLUSH drops whatever is queued or playing before this text.
		return this.textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}

	public int stop() {
		return this.textToSpeech.stop();
	}

	public int synthesizeToFile(String text, HashMap<String, String> params,
			String filename) {
		// Unlike addSpeech, the filename here is used as given, not resolved under cacheDir.
		return this.textToSpeech.synthesizeToFile(text, params, filename);
	}

	public String toString() {
		return this.textToSpeech.toString();
	}

}
