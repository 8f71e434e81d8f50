/*
 * Holds one results page: its hits, and a map from page number to link for the other pages, both
 * kept as given. Because the map is a TreeMap, it iterates page numbers in ascending order.
 */
package zalnovo.search;

import java.util.List;
import java.util.TreeMap;

import zalnovo.entity.NicoContent;

/**
 * 検索結果
 */
public class SearchResult {
	private final List<NicoContent> contents;
	private final TreeMap<Integer, String> otherPages;

	/**
	 * @param contents 検索でヒットした動画
	 * @param otherPages ページ番号と他の結果ページへのリンク
	 */
	public SearchResult(List<NicoContent> contents, TreeMap<Integer, String> otherPages) {
		this.contents = contents;
		this.otherPages = otherPages;
	}

	public List<NicoContent> getContents() {
		return contents;
	}

	public TreeMap<Integer, String> getOtherPages() {
		return otherPages;
	}
}
