/*
 * Two search modes, each holding the fixed path word returned by getKey.
 */
package zalnovo.search;

/**
 * 検索の種類
 */
public enum SearchKind {
	/** キーワード検索 */
	KEYWORD("search"),
	/** タグ検索 */
	TAG("tag");

	private final String key;

	private SearchKind(String key) {
		this.key = key;
	}

	/** 検索URLに使う文字列 */
	public String getKey() {
		return key;
	}
}
