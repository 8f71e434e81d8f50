package zalnovo;

/**
 * 保存ファイル名のパターン
 */
public class NamePattern {
	private final String pattern;
	private final String title;
	private final String tag;
	private final String myList;

	/**
	 * @param pattern {id}, {title}, {tag}, {mylist}, {low}を含むファイル名のパターン
	 */
	public NamePattern(String pattern, String title, String tag, String myList) {
		this.pattern = pattern;
		this.title = title;
		this.tag = tag;
		this.myList = myList;
	}

	/**
	 * @param id 動画ID
	 * @param isNotLow 通常画質の場合に真
	 * @return ファイル名
	 */
	public String createFileName(String id, boolean isNotLow) {
		return pattern.replace("{id}", id)
				.replace("{title}", title)
				.replace("{tag}", tag)
				.replace("{mylist}", myList)
				.replace("{low}", isNotLow ? "" : "low");
	}
}
