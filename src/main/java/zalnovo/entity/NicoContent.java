/*
 * Mutable record of one video listing: title, watch page link, description and thumbnail link,
 * each null until its setter runs. The nested Status marks how far a video was fetched, from info
 * only to the low or normal quality file.
 */
package zalnovo.entity;

/**
 * ニコニコ動画のコンテンツ(動画)情報
 */
public class NicoContent {
	/** 取得状態 */
	public enum Status {
		/** 情報のみ取得済み */
		GET_INFO,
		/** 低画質ファイル取得済み */
		GET_LOW,
		/** 通常画質ファイル取得済み */
		GET_FILE
	}

	private String title;
	private String pageLink;
	private String description;
	private String imageLink;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPageLink() {
		return pageLink;
	}

	public void setPageLink(String pageLink) {
		this.pageLink = pageLink;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageLink() {
		return imageLink;
	}

	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}
}
