package zalnovo;

/**
 * 過去ログ取得に必要な情報
 */
public class WayBackInfo {
	private final String key;
	private final long time;

	/**
	 * @param key waybackkey
	 * @param time 取得する時点(エポック秒)
	 */
	public WayBackInfo(String key, long time) {
		this.key = key;
		this.time = time;
	}

	public String getKey() {
		return key;
	}

	public long getTime() {
		return time;
	}
}
