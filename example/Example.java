/*
 * Runs the library once from the command line: it builds a client from the host and port in
 * args[0] and args[1], logs in with args[2] and args[3], and searches the tag "cat" by
 * REGISTERED_DATE ascending. For the first hit it fetches the video info, the video file and the
 * comments, then adds that video to mylist "1000", prints the list and logs out. A failed login or
 * an unsaved video file stops the run with IllegalStateException.
 */
import java.io.File;
import java.util.List;

import zalnovo.GetFlvResult;
import zalnovo.NicoHttpClient;
import zalnovo.VideoInfo;
import zalnovo.entity.NicoContent;
import zalnovo.search.SearchKind;
import zalnovo.search.SearchResult;
import zalnovo.search.SortKind;
import zalnovo.search.SortOrder;

/**
 * A caller of the library: java example/Example.java PROXY_HOST PROXY_PORT MAIL PASSWORD
 */
public class Example {
	public static void main(String[] args) throws Exception {
		NicoHttpClient client = new NicoHttpClient(args[0], Integer.parseInt(args[1]));
		if (!client.login(args[2], args[3])) {
			throw new IllegalStateException("login failed");
		}
		System.out.println("logged in as " + args[2]);

		SearchResult result = client.search(SearchKind.TAG, "cat", SortKind.REGISTERED_DATE, SortOrder.ASCENDING, 1);
		for (NicoContent c : result.getContents()) {
			System.out.println("hit: " + c.getTitle() + " " + c.getPageLink());
		}
		System.out.println("other pages: " + result.getOtherPages());
		// Throws IndexOutOfBoundsException when the search has no hits.
		String link = result.getContents().get(0).getPageLink();

		// The id is the text after the last slash, so ".../watch/sm102" gives "sm102".
		VideoInfo vi = client.getVideoInfo(link.substring(link.lastIndexOf('/') + 1));
		System.out.println("video: " + vi.getRealVideoId() + " \"" + vi.getTitle() + "\", " + vi.getVideoLength() + " s");
		GetFlvResult flv = client.getFlvFile(vi);
		if (flv.getFile() == null) {
			throw new IllegalStateException("no video file: " + flv.getStatus());
		}
		System.out.println("saved " + flv.getFile() + " (" + flv.getFile().length() + " bytes, " + flv.getStatus()
				+ ", uploader " + flv.getUserName() + ")");
		File comments = client.getCommentFile(vi, vi.getRealVideoId());
		System.out.println("comments saved to " + comments + " (" + comments.length() + " bytes)");

		client.addMyList("1000", vi.getRealVideoId());
		List<NicoContent> myList = client.loadMyList("1000");
		for (NicoContent c : myList) {
			System.out.println("mylist 1000: " + c.getTitle() + " " + c.getPageLink());
		}
		System.out.println("logged out: " + client.logout());
	}
}
