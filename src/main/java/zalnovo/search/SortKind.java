package zalnovo.search;

/**
 * 検索結果の並び替えの種類
 */
public enum SortKind {
	/** 投稿日時 */
	REGISTERED_DATE("f"),
	/** 再生数 */
	VIEW_COUNT("v"),
	/** コメント数 */
	COMMENT_COUNT("r"),
	/** マイリスト数 */
	MYLIST_COUNT("m"),
	/** 再生時間 */
	LENGTH("l");

	private final String key;

	private SortKind(String key) {
		this.key = key;
	}

	/** 検索URLのsortパラメータ */
	public String getKey() {
		return key;
	}
}
