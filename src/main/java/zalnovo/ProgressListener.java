package zalnovo;

/**
 * 動画ダウンロードの進捗を受け取る
 */
public interface ProgressListener {
	/** 進捗を無視し、キャンセルしないリスナ */
	ProgressListener EMPTY_LISTENER = new ProgressListener() {
		public void progress(long fileSize, long downloadSize) {
		}

		public boolean getCancel() {
			return false;
		}
	};

	/**
	 * @param fileSize ファイルサイズ
	 * @param downloadSize ダウンロード済みのサイズ
	 */
	void progress(long fileSize, long downloadSize);

	/**
	 * @return ダウンロードを中止する場合に真
	 */
	boolean getCancel();
}
