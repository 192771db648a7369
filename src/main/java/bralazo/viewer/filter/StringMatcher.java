/*
 * Matches strings against a pattern where each * stands for any run of characters, including none.
 * The constructor splits the pattern at each * into literal pieces, and match finds those pieces
 * in order, caching the answer for each exact target string.
 */
package bralazo.viewer.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 文字列にマッチするかどうかのクラス。
 * パターンは*で表記するワイルドカード（一文字ではない）になります。
 */
public class StringMatcher {

	private String[] patterns;
	private boolean endWithWildcard;

	private Set<String> trueCache = new HashSet<String>();
	private Set<String> falseCache = new HashSet<String>();

	public StringMatcher(String pattern) {
		if (pattern.length() == 0) {
			patterns = new String[0];
			return;
		}

		// For example, java.*.Main gives the pieces "java." and ".Main". *Main gives an empty
		// first piece, then "Main". Main* gives only "Main", with endWithWildcard set.
		ArrayList<String> tokens = new ArrayList<String>();
		int idx = 0;
		while (idx < pattern.length()) {
			int pos = pattern.indexOf('*', idx);
			if (pos == -1) {
				tokens.add(pattern.substring(idx));
				break;
			} else {
				tokens.add(pattern.substring(idx, pos));
				idx = pos + 1;
				if (idx == pattern.length()) {
					endWithWildcard = true;
				}
			}
		}
		this.patterns = tokens.toArray(new String[0]);
	}

	public boolean match(String target) {
		if (patterns.length == 0) {
			return true; // 文字列が無いのですべてマッチする。
		}
		
		if (trueCache.contains(target)) {
			return true;
		}
		
		if (falseCache.contains(target)) {
			return false;
		}
		
		
		boolean ret = matchInternal(target);
		if (ret) {
			trueCache.add(target);
		} else {
			falseCache.add(target);
		}
		
		return ret;
	}
	
	public boolean matchInternal(String target) {
		int idx = 0;
		int endIdx = 0;
		for (int i = 0; i < patterns.length; i++) {
			int pos;
			// Without a trailing *, the last piece must end the target. Its last occurrence is
			// used, and it may not start before the previous piece ended.
			if (i == patterns.length - 1 && !endWithWildcard) {
				// 末端が*で終わらない場合、最後のパターンは末尾側の一致を探す。
				pos = target.lastIndexOf(patterns[i]);
				if (pos < idx) {
					pos = -1;
				}
			} else {
				pos = target.indexOf(patterns[i], idx);
			}
			endIdx = pos + patterns[i].length();
			if (pos == -1) {
				return false;	// 一致しなかったのでfalse;
			}
			// An empty first piece comes from a leading *, so the first match may start anywhere.
			if (i == 0 && patterns[i].length() != 0 && pos != 0) {
				return false;	// 最初のパターン（ワイルドカードで始まる以外の場合は）先頭からマッチ。
			}
			idx = endIdx;
		}
		
		if (endIdx != target.length() && !endWithWildcard) {
			return false;	// 末端が*で終わる以外の場合、最後までマッチしないとアウト。
		}
		return true;
	}
}
