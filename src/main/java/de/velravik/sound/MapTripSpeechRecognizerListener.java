package de.velravik.sound;

import java.util.ArrayList;

public interface MapTripSpeechRecognizerListener {

	/**
	 * Callback-Methode für die Erkennung Die Liste der Ergebnisse enthält die
	 * am wahrscheinlichsten erkannten Wörter. Ist die Liste 'null', dann lief
	 * irgendwas schief
	 */
	public void onRecognizerResults(int id, ArrayList<String> results);
}
