/*
 * Two sort directions, each holding the one-letter code returned by getKey.
 */
package zalnovo.search;

/**
 * 検索結果の並び順
 */
public enum SortOrder {
	/** 降順 */
	DESCENDING("d"),
	/** 昇順 */
	ASCENDING("a");

	private final String key;

	private SortOrder(String key) {
		this.key = key;
	}

	/** 検索URLのorderパラメータ */
	public String getKey() {
		return key;
	}
}
