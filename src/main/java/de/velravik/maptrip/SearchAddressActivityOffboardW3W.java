/*
 * Reuses the offboard address search unchanged and only retitles and reconfigures its text field
 * once the parent has built the screen.
 */
package de.velravik.maptrip;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import de.velravik.maptripapplib.R;

/**
 * Three-word address search (what3words): the offboard address search of
 * SearchAddressActivityOffboard with its own title and a lower-case "word.word.word" entry.
 */
public class SearchAddressActivityOffboardW3W extends SearchAddressActivityOffboard {

	@Override
	public void onCreate(Bundle icicle) {
		// The parent must run first, because it sets the layout that the field is looked up in.
		super.onCreate(icicle);
		EditText searchText = (EditText) findViewById(R.id.search_text);
		if (searchText != null) {
			setTitle(getString(R.string.menu_what3words));
			// Plain text without suggestions, so the keyboard does not alter the dotted words.
			searchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			searchText.setHint(R.string.w3w_search_hint);
		}
	}
}
