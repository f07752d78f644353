/*
 * Supplies recent-search suggestions under the fixed authority in query-only mode, set up once in
 * the constructor.
 */
package com.galratec.wpd_media;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionSampleProvider extends SearchRecentSuggestionsProvider {
	  final static String AUTHORITY = "com.galratec.wpd_media.SuggestionProvider";
	  final static int MODE = DATABASE_MODE_QUERIES;
	 
	  public SearchSuggestionSampleProvider() {
	      setupSuggestions(AUTHORITY, MODE);
	  }
	}
