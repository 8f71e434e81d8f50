/*
 * Exercises each NicoHttpClient job against a NicoStub server on localhost. setUp starts a new
 * server on a free port for every test and points a new client at it, so sessions, tokens and
 * mylist changes never carry over between tests. Expected values follow from NicoStub's fixed
 * data: video lengths, tags, counts and comment numbers. Files go to a per-test temporary folder,
 * except in one test that writes to the working directory and deletes the file itself.
 */
package zalnovo;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nicovideo.NicoStub;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalnovo.entity.NicoContent;
import zalnovo.entity.NicoContent.Status;
import zalnovo.search.SearchKind;
import zalnovo.search.SearchResult;
import zalnovo.search.SortKind;
import zalnovo.search.SortOrder;

/**
 * Each job of NicoHttpClient against the stand-in of the niconico servers (stubs/).
 */
public class NicoHttpClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private int port;
	private NicoHttpClient client;

	@Before
	public void setUp() throws Exception {
		port = NicoStub.start(0);
		client = new NicoHttpClient("localhost", port);
	}

	/**
	 * Logs in with the only account NicoStub accepts, because without a session NicoStub's getflv
	 * answer carries no video URL.
	 */
	private VideoInfo login(String videoId) throws Exception {
		assertTrue(client.login("user@example.com", "secret"));
		return client.getVideoInfo(videoId);
	}

	private static List<String> titles(List<NicoContent> contents) {
		List<String> titles = new ArrayList<String>();
		for (NicoContent c : contents) {
			titles.add(c.getTitle());
		}
		return titles;
	}

	/**
	 * Collects the no attribute of each chat element, in file order.
	 */
	private static List<String> chatNumbers(File file) throws IOException {
		List<String> numbers = new ArrayList<String>();
		Matcher m = Pattern.compile("<chat [^>]*no=\"(\\d+)\"").matcher(FileUtils.readFileToString(file, "UTF-8"));
		while (m.find()) {
			numbers.add(m.group(1));
		}
		return numbers;
	}

	@Test
	public void loginAcceptsOnlyTheRightPassword() throws Exception {
		assertFalse(client.login("user@example.com", "wrong"));
		assertTrue(client.login("user@example.com", "secret"));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		login("sm101");
		assertTrue(client.logout());
		// Without a session NicoStub's getflv answer has no url; a MalformedURLException would
		// also satisfy this catch, being an IOException.
		try {
			client.getVideoInfo("sm101");
			fail("video info without a session");
		} catch (IOException expected) {
		}
	}

	@Test
	public void searchLoadsHitsAndOtherPages() throws Exception {
		// The cat tag is on sm101, sm102, nm105 and sm106. By views descending that order is 8800,
		// 5200, 1500, 300, and a page holds three hits, so sm106 falls to page 2.
		SearchResult result = client.search(SearchKind.TAG, "cat", SortKind.VIEW_COUNT, SortOrder.DESCENDING, 1);
		assertEquals("[Cat and dog, Cat wakes up, Flash cat song]", titles(result.getContents()).toString());
		assertEquals("http://www.nicovideo.jp/watch/sm102", result.getContents().get(0).getPageLink());
		// Four hits make (4 + 2) / 3 = 2 pages, so only page 2 is linked, and its "&amp;"
		// separators are expected decoded.
		assertEquals("{2=/tag/cat?page=2&sort=v&order=d}", result.getOtherPages().toString());
	}

	@Test
	public void dailyMylistRankingStripsTheRankAndKeepsDescriptionAndImage() throws Exception {
		List<NicoContent> ranking = client.loadMyListDaily();
		// All seven videos are ranked; so104 has the highest counts and comes first, with its
		// "第1位：" title prefix expected removed.
		assertEquals(7, ranking.size());
		NicoContent first = ranking.get(0);
		assertEquals("Official anime episode 1", first.getTitle());
		assertEquals("http://www.nicovideo.jp/watch/so104", first.getPageLink());
		assertEquals("The first episode of the season", first.getDescription());
		assertEquals("http://tn.smilevideo.jp/smile?i=1300000104", first.getImageLink());
	}

	@Test
	public void rssStripsRanksOnlyFromRankingFeeds() throws Exception {
		assertEquals("Official anime episode 1",
				client.getContentsFromRss("http://www.nicovideo.jp/ranking/res/daily/all?rss=atom").get(0).getTitle());
		assertEquals("[Cat and dog, Piano practice]",
				titles(client.getContentsFromRss("http://www.nicovideo.jp/mylist/1000?rss=atom")).toString());
	}

	@Test
	public void myListFeedAndUnknownMyList() throws Exception {
		List<NicoContent> list = client.loadMyList("1000");
		assertEquals("[Cat and dog, Piano practice]", titles(list).toString());
		assertEquals("Playing scales on the piano", list.get(1).getDescription());
		// NicoStub answers an unknown mylist with a 404 page, and the client is expected to give
		// an empty list rather than throw.
		assertTrue(client.loadMyList("9999").isEmpty());
	}

	@Test
	public void thumbInfoOfKnownAndUnknownVideos() throws Exception {
		assertTrue(IOUtils.toString(client.getThumbInfo("sm107"), "UTF-8").contains("<title>猫の寝顔</title>"));
		NicoContent c = client.loadMyMovie("sm101");
		assertEquals("Cat wakes up", c.getTitle());
		assertEquals("http://www.nicovideo.jp/watch/sm101", c.getPageLink());
		// NicoStub answers an unknown id with status fail, which is expected to give null.
		assertNull(client.loadMyMovie("sm999"));
	}

	@Test
	public void videoInfoFollowsThreadIdsAndFetchesThreadKeys() throws Exception {
		// 1300000102 is sm102's thread id; NicoStub redirects a watch page requested by thread id
		// to sm102, the id the info is expected to carry.
		VideoInfo vi = login("1300000102");
		assertEquals("sm102", vi.getRealVideoId());
		assertEquals("Cat and dog", vi.getTitle());
		assertEquals("1300000102", vi.getThreadId());
		assertEquals(250, vi.getVideoLength());
		assertEquals("http://smile-com00.nicovideo.jp/smile?v=sm102", vi.getVideoUrl().toString());
		// Only so104 carries NicoStub's needs_key flag, so only its info is expected to hold
		// thread keys.
		assertTrue(vi.getKeyMap().isEmpty());
		Map<String, String> keys = client.getVideoInfo("so104").getKeyMap();
		assertEquals("[threadkey, force_184]", keys.keySet().toString());
		try {
			client.getVideoInfo("sm999");
			fail("unknown video");
		} catch (IOException expected) {
		}
	}

	@Test
	public void bareNameDownloadsIntoTheCurrentDirectory() throws Exception {
		GetFlvResult result = client.getFlvFile(login("sm101"));
		try {
			// With no name given, the file is expected in the working directory, named by id with
			// the flv extension.
			assertEquals(new File("sm101.flv").getAbsoluteFile(), result.getFile());
			assertEquals(Status.GET_FILE, result.getStatus());
			assertEquals("tama", result.getUserName());
			// sm101 is 45 s long, and NicoStub's file is length * 1024 bytes of the text "sm101:"
			// repeated.
			assertEquals(45 * 1024, result.getFile().length());
			assertTrue(FileUtils.readFileToString(result.getFile(), "UTF-8").startsWith("sm101:sm101:"));
		} finally {
			// The file is outside the temporary folder, so it is removed here; deleteQuietly also
			// accepts null.
			FileUtils.deleteQuietly(result.getFile());
		}
	}

	@Test
	public void economyVideoIsSkippedOnceLowAndOtherwiseDownloadedLow() throws Exception {
		VideoInfo vi = login("sm103");
		String name = new File(tmp.getRoot(), "piano").getPath();
		// sm103 is an economy video whose info points at the low file; with GET_LOW already
		// reached and true passed, the test expects nothing to be saved.
		GetFlvResult skipped = client.getFlvFile(vi, name, Status.GET_LOW, true, ProgressListener.EMPTY_LISTENER);
		assertNull(skipped.getFile());
		assertEquals(Status.GET_LOW, skipped.getStatus());
		GetFlvResult low = client.getFlvFile(vi, name, ProgressListener.EMPTY_LISTENER);
		assertEquals(Status.GET_LOW, low.getStatus());
		// The extension comes from the video/mp4 reply type, and the low file is half size: 540 *
		// 1024 / 2 = 540 * 512 bytes.
		assertEquals(new File(tmp.getRoot(), "piano.mp4"), low.getFile());
		assertEquals(540 * 512, low.getFile().length());
	}

	@Test
	public void textReplyGivesNoFile() throws Exception {
		// NicoStub sends only an empty text/plain reply for sm106's file, yet its uploader page
		// still gives the name.
		GetFlvResult result = client.getFlvFile(login("sm106"), new File(tmp.getRoot(), "lost").getPath(),
				ProgressListener.EMPTY_LISTENER);
		assertNull(result.getFile());
		assertEquals(Status.GET_INFO, result.getStatus());
		assertEquals("ghost", result.getUserName());
	}

	@Test
	public void cancelledOrFailedDownloadFreesTheConnection() throws Exception {
		final long[] sizes = new long[2];
		VideoInfo vi = login("so104");
		GetFlvResult result = client.getFlvFile(vi, new File(tmp.getRoot(), "anime").getPath(), new ProgressListener() {
			public void progress(long fileSize, long downloadSize) {
				sizes[0] = fileSize;
				sizes[1] = downloadSize;
			}

			public boolean getCancel() {
				return true;
			}
		});
		assertNull(result.getFile());
		assertEquals(Status.GET_INFO, result.getStatus());
		// so104 is 1440 s long, so its full size is 1440 * 1024 bytes; a received part between
		// zero and that size shows progress was reported before the cancel.
		assertEquals(1440 * 1024, sizes[0]);
		assertTrue(sizes[1] > 0 && sizes[1] < sizes[0]);
		// A further request must still succeed after the aborted download.
		assertEquals("Cat wakes up", client.loadMyMovie("sm101").getTitle());
		try {
			client.getFlvFile(vi, new File(tmp.getRoot(), "anime").getPath(), new ProgressListener() {
				public void progress(long fileSize, long downloadSize) {
					throw new IllegalStateException("listener failed");
				}

				public boolean getCancel() {
					return false;
				}
			});
			fail("the listener's failure is lost");
		} catch (IllegalStateException expected) {
			assertEquals("listener failed", expected.getMessage());
		}
		assertEquals("Cat wakes up", client.loadMyMovie("sm101").getTitle());
	}

	@Test
	public void commentsFollowTheVideoLength() throws Exception {
		// sm101 is 45 s long, under 60, so the test expects the last 100 of its 180 comments,
		// ending at number 180.
		List<String> numbers = chatNumbers(client.getCommentFile(login("sm101"), new File(tmp.getRoot(), "c").getPath()));
		assertEquals(100, numbers.size());
		assertEquals("180", numbers.get(99));
	}

	@Test
	public void uploaderCommentsComeFromTheFork() throws Exception {
		File file = client.getTCommentFile(login("so104"), new File(tmp.getRoot(), "t.xml").getPath());
		assertEquals("[1, 2, 3]", chatNumbers(file).toString());
		assertTrue(FileUtils.readFileToString(file, "UTF-8").contains("uploader note 1 on Official anime episode 1"));
	}

	@Test
	public void waybackGivesCommentsUpToItsTimeAndNeedsAValidKey() throws Exception {
		VideoInfo vi = login("sm101");
		String all = FileUtils.readFileToString(client.getCommentFile(vi, new File(tmp.getRoot(), "all").getPath()), "UTF-8");
		// Comment dates are 600 s apart, so the date of number 100 bounds the past view to
		// comments 1 to 100; asking for five of them gives 96 to 100.
		Matcher date = Pattern.compile("no=\"100\" vpos=\"\\d+\" date=\"(\\d+)\"").matcher(all);
		assertTrue(date.find());
		WayBackInfo wayback = new WayBackInfo(client.getWayBackKey(vi), Long.parseLong(date.group(1)));
		File past = client.getCommentFile(vi, new File(tmp.getRoot(), "past").getPath(), wayback, 5);
		assertEquals("[96, 97, 98, 99, 100]", chatNumbers(past).toString());
		// A key NicoStub never issued makes it answer resultcode 11 with no comments.
		File wrong = client.getCommentFile(vi, new File(tmp.getRoot(), "wrong").getPath(), new WayBackInfo("x", wayback.getTime()), 5);
		assertTrue(chatNumbers(wrong).isEmpty());
		assertTrue(client.logout());
		try {
			// NicoStub refuses a waybackkey without a session, and the test expects that to
			// surface as an IOException.
			client.getWayBackKey(vi);
			fail("wayback key without a session");
		} catch (IOException expected) {
		}
	}

	@Test
	public void addMyListNeedsLoginAndOwnMyList() throws Exception {
		try {
			client.addMyList("1000", "sm101");
			fail("added without login");
		} catch (IOException expected) {
		}
		login("sm101");
		client.addMyList("1000", "sm101");
		assertEquals("[Cat and dog, Piano practice, Cat wakes up]", titles(client.loadMyList("1000")).toString());
		try {
			// Mylist 2000 belongs to user 1002, not the logged-in 1001, so NicoStub answers 403.
			client.addMyList("2000", "sm102");
			fail("added to another user's mylist");
		} catch (IOException expected) {
		}
	}

	@Test
	public void namePatternFillsItsPlaces() {
		NamePattern np = new NamePattern("{id}_{title}[{tag}]({mylist}){low}", "Cat", "animal", "fav");
		// {low} becomes empty for normal quality and "low" otherwise; a pattern without
		// placeholders comes back unchanged.
		assertEquals("sm1_Cat[animal](fav)", np.createFileName("sm1", true));
		assertEquals("sm1_Cat[animal](fav)low", np.createFileName("sm1", false));
		assertEquals("plain", new NamePattern("plain", "", "", "").createFileName("sm1", false));
	}

	@Test
	public void resFromGrowsWithTheLength() throws Exception {
		// Pairs of length in seconds and expected count, one on each side of every threshold:
		// 59/60, 299/300, 599/600.
		int[][] cases = { { 59, 100 }, { 60, 250 }, { 299, 250 }, { 300, 500 }, { 599, 500 }, { 600, 1000 } };
		for (int[] c : cases) {
			Map<String, String> flv = new HashMap<String, String>();
			flv.put("l", Integer.toString(c[0]));
			// These values are percent-encoded as getflv sends them; url and ms must be present,
			// or the constructor throws MalformedURLException.
			flv.put("url", "http%3A%2F%2Fsmile.example%2Fv");
			flv.put("ms", "http%3A%2F%2Fmsg.example%2Fapi%2F");
			VideoInfo vi = new VideoInfo("sm1", "t", flv, new HashMap<String, String>());
			assertEquals(c[1], vi.getResFrom());
		}
	}
}
