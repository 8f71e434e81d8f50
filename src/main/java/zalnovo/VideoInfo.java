/*
 * Holds the getflv answer for one video. The constructor percent-decodes every value as UTF-8 into
 * its own map, then builds the video and message server URLs, which must be present, and the
 * optional uploader page URL. Getters read that decoded map, so getVideoLength and getResFrom
 * parse "l" on each call. The thread key map is kept as passed.
 */
package zalnovo;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 動画の情報(getflvの結果)
 */
public class VideoInfo {
	private final String realVideoId;
	private final String title;
	private final Map<String, String> flvInfo = new HashMap<String, String>();
	private final Map<String, String> keyMap;
	private final URL videoUrl;
	private final URL messageUrl;
	private final URL smileUrl;

	/**
	 * @param realVideoId 動画ID
	 * @param title タイトル
	 * @param flvInfo getflvの結果(値はパーセントエンコードされたまま)
	 * @param keyMap getthreadkeyの結果
	 * @throws MalformedURLException 動画またはコメントサーバのURLがない場合
	 */
	public VideoInfo(String realVideoId, String title, Map<String, String> flvInfo, Map<String, String> keyMap)
			throws MalformedURLException {
		this.realVideoId = realVideoId;
		this.title = title;
		this.keyMap = keyMap;
		try {
			for (Map.Entry<String, String> e : flvInfo.entrySet()) {
				this.flvInfo.put(e.getKey(), URLDecoder.decode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
		videoUrl = toUrl("url");
		messageUrl = toUrl("ms");
		// A missing "link" gives null, but a "link" that is present and is not a URL still throws.
		smileUrl = this.flvInfo.containsKey("link") ? toUrl("link") : null;
	}

	private URL toUrl(String key) throws MalformedURLException {
		String value = flvInfo.get(key);
		if (value == null) {
			throw new MalformedURLException(key + " がありません: " + flvInfo);
		}
		return new URL(value);
	}

	public String getRealVideoId() {
		return realVideoId;
	}

	public String getTitle() {
		return title;
	}

	public String getThreadId() {
		return flvInfo.get("thread_id");
	}

	public String getUserId() {
		return flvInfo.get("user_id");
	}

	/** 動画の長さ(秒) */
	public int getVideoLength() {
		// Throws NumberFormatException when "l" is missing or is not a number.
		return Integer.parseInt(flvInfo.get("l"));
	}

	public URL getVideoUrl() {
		return videoUrl;
	}

	public URL getMessageUrl() {
		return messageUrl;
	}

	/** 投稿者ページのURL、ない場合はnull */
	public URL getSmileUrl() {
		return smileUrl;
	}

	public Map<String, String> getKeyMap() {
		return keyMap;
	}

	/**
	 * 動画の長さに応じたコメント取得件数
	 */
	public int getResFrom() {
		int length = getVideoLength();
		// Example: 250 s is at least 60 and under 300, so 250 comments are asked for.
		if (length < 60) {
			return 100;
		} else if (length < 5 * 60) {
			return 250;
		} else if (length < 10 * 60) {
			return 500;
		}
		return 1000;
	}
}
