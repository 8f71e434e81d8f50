package zalnovo.util;

/**
 * 検索結果ページの1件
 */
public class Result {
	private final String id;

	/**
	 * @param id 動画ID
	 */
	public Result(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
