/*
 * Stand-in for a voice of the offline speech engine (com.ixnotec.android.vocalizer), which is not
 * served.
 */
package com.ixnotec.android.vocalizer;

public class VocalizerVoice {
    private final String language;
    private final String languageTLW;

    VocalizerVoice(String language, String languageTLW) {
        this.language = language;
        this.languageTLW = languageTLW;
    }

    public String getLanguage() {
        return language;
    }

    /** The engine's three-letter language code (GED, ENG, FRF, SPM). */
    public String getLanguageTLW() {
        return languageTLW;
    }
}
