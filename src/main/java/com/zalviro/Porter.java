package com.zalviro;

import org.tartarus.snowball.ext.russianStemmer;

/**
 * Russian stemming of the search text, word by word, so that other forms of a word match.
 */
public class Porter {

	public static String stem(String text) {
		russianStemmer stemmer = new russianStemmer();
		String res = "";
		for (String word : text.toLowerCase().trim().split("\\s+")) {
			stemmer.setCurrent(word);
			stemmer.stem();
			res += (res.equals("") ? "" : " ") + stemmer.getCurrent();
		}
		return res;
	}
}
