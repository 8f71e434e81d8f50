/*
 * Holds one download's outcome, set once by the constructor: the saved file (null when nothing was
 * saved), the fetch Status reached and the uploader's name.
 */
package zalnovo;

import java.io.File;

import zalnovo.entity.NicoContent.Status;

/**
 * 動画取得の結果
 */
public class GetFlvResult {
	private final File file;
	private final Status status;
	private final String userName;

	/**
	 * @param file 保存したファイル、保存しなかった場合はnull
	 * @param status 取得状態
	 * @param userName 投稿者名
	 */
	public GetFlvResult(File file, Status status, String userName) {
		this.file = file;
		this.status = status;
		this.userName = userName;
	}

	public File getFile() {
		return file;
	}

	public Status getStatus() {
		return status;
	}

	public String getUserName() {
		return userName;
	}
}
