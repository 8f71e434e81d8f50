/*
 * Scans pages with regular expressions. findAll reads a stream to its end as UTF-8, one line at a
 * time, and collects every match in page order; the public methods turn those matches into video
 * ids, a page-number-to-link map or the first nickname. Matching is per line, so a tag broken
 * across lines is not found. Streams are left open for the caller to close, and getExtention maps
 * a Content-Type to a file extension.
 */
package zalnovo.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ニコニコ動画のページを解析するユーティリティ
 */
public class Util {
	/** 検索結果の動画リンク */
	private static final Pattern SEARCH_HIT = Pattern.compile("<a href=\"watch/([^\"]+)\" class=\"watch\">");
	/** 検索結果の他ページへのリンク */
	private static final Pattern OTHER_PAGE = Pattern.compile("<a href=\"([^\"]*\\?page=(\\d+)[^\"]*)\">");
	/** 投稿者名 */
	private static final Pattern USER_NAME = Pattern.compile("<span class=\"nickname\">(.*?)</span>");

	private Util() {
	}

	/**
	 * ページをUTF-8で最後まで読み、パターンに一致した箇所をページ順に返す。ストリームは閉じない。
	 */
	private static List<MatchResult> findAll(InputStream is, Pattern pattern) throws IOException {
		List<MatchResult> found = new ArrayList<MatchResult>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			Matcher m = pattern.matcher(line);
			while (m.find()) {
				// toMatchResult keeps a snapshot, because the matcher moves on with the next find.
				found.add(m.toMatchResult());
			}
		}
		return found;
	}

	/**
	 * 検索結果ページから動画を取り出す。
	 */
	public static List<Result> parseSearchResult(InputStream is) throws IOException {
		List<Result> results = new ArrayList<Result>();
		for (MatchResult m : findAll(is, SEARCH_HIT)) {
			results.add(new Result(m.group(1)));
		}
		return results;
	}

	/**
	 * 検索結果ページからページ番号と他ページへのリンクを取り出す。
	 */
	public static TreeMap<Integer, String> getOtherPages(InputStream is) throws IOException {
		TreeMap<Integer, String> pages = new TreeMap<Integer, String>();
		for (MatchResult m : findAll(is, OTHER_PAGE)) {
			// A page number met twice keeps its last link, and each "&amp;" is turned back into
			// "&".
			pages.put(Integer.valueOf(m.group(2)), m.group(1).replace("&amp;", "&"));
		}
		return pages;
	}

	/**
	 * 投稿者のページから投稿者名を取り出す。
	 * @return 投稿者名、見つからない場合はnull
	 */
	public static String getUserName(InputStream is) throws IOException {
		List<MatchResult> found = findAll(is, USER_NAME);
		return found.isEmpty() ? null : found.get(0).group(1);
	}

	/**
	 * Content-Typeからファイルの拡張子を決める。
	 */
	public static String getExtention(String contentType) {
		if ("application/x-shockwave-flash".equals(contentType)) {
			return "swf";
		}
		// Takes the text after the slash, so "video/mp4" gives "mp4"; with no slash the whole type
		// is returned.
		return contentType.substring(contentType.indexOf('/') + 1);
	}
}
