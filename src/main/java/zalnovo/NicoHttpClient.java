/*
 * Wraps one shared Apache HttpClient, whose cookie store carries the login session, to talk to a
 * video site. It logs in and out, searches pages, reads ranking and list Atom feeds into
 * NicoContent lists, downloads video files and comment XML, and adds videos to a list. Callers
 * usually call login first, then getVideoInfo, which follows the watch page, the getflv parameters
 * and the optional thread key, and pass the resulting VideoInfo to getFlvFile, getCommentFile or
 * getWayBackKey. Most feed and lookup methods log failures and return empty or null results;
 * download methods throw instead.
 */
package zalnovo;

import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import zalnovo.entity.NicoContent;
import zalnovo.entity.NicoContent.Status;
import zalnovo.search.SearchKind;
import zalnovo.search.SearchResult;
import zalnovo.search.SortKind;
import zalnovo.search.SortOrder;
import zalnovo.util.Result;
import zalnovo.util.Util;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * niconicoにアクセスするHttpClient
 */
public class NicoHttpClient {
	private static Log logger = LogFactory.getLog(NicoHttpClient.class);
	
	/** HttpClient本体 */
	private final DefaultHttpClient http = new DefaultHttpClient();
	
	/** ログインリクエストのURL */
	private static final String LOGIN_PAGE = "https://secure.nicovideo.jp/secure/login?site=niconico";
	/** ログアウトリクエストのURL */
	private static final String LOGOUT_PAGE = "https://secure.nicovideo.jp/secure/logout";
	/** 動画閲覧リクエストのURLヘッダ部分 */
	private static final String WATCH_PAGE = "http://www.nicovideo.jp/watch/";
	/** マイリストリクエストのURLヘッダ部分 */
	private static final String MY_LIST_PAGE_HEADER = "http://www.nicovideo.jp/mylist/";
	/** 動画情報をリクエストのURLヘッダ部分 */
	private static final String MOVIE_THUMBNAIL_PAGE_HEADER = "http://www.nicovideo.jp/api/getthumbinfo/";
	/** FLV情報をリクエストのURLヘッダ部分 */
	private static final String GET_FLV_INFO = "http://www.nicovideo.jp/api/getflv/";
	/** 検索リクエストURLヘッダ部分 */
	private static final String SEARCH_HEAD = "http://www.nicovideo.jp/";
	/** マイリスト追加リクエストURLヘッダ部分 */
	private static final String ADD_MYLIST_PAGE = "http://www.nicovideo.jp/mylist_add/video/";
	

	/** スレッドキー取得リクエストのURLヘッダ部分 */
	private static final String GET_THREAD_KEY_PAGE = "http://www.nicovideo.jp/api/getthreadkey?thread=";
	/**
	 * デフォルトコンストラクタ
	 */
	public NicoHttpClient(){
		// クッキーポリシーにcompatibilityを指定する
		http.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
	}

	/**
	 * プロキシ指定版コンストラクタ
	 * @param hostName プロキシサーバのホスト名
	 * @param portNum  プロキシサーバのポート番号
	 */
	public NicoHttpClient(String hostName,int portNum) {
		this();
		HttpHost proxy= new HttpHost(hostName, portNum);
		http.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
	}

	/**
	 * ログインする
	 * @param mail メールアドレス
	 * @param password パスワード
	 * @return 成功、失敗の真偽値
	 * @throws URISyntaxException
	 * @throws HttpException
	 * @throws InterruptedException
	 */
	public boolean login(String mail,String password) throws URISyntaxException, HttpException, InterruptedException{
		// Success is decided only by whether the cookie store holds any cookie after the POST; the
		// status code is only logged, and an IOException leaves this false.
		boolean auth=false;
		
		HttpPost post = new HttpPost(LOGIN_PAGE);
		try{
			/**
			 * ログインに必要なパラメータをセット
			 * next_urlは空文字で渡している
			 */
			NameValuePair[] nvps = {
					new BasicNameValuePair("mail", mail),
					new BasicNameValuePair("password", password),
					new BasicNameValuePair("next_url", "")
					};
			 // postのEntityとして渡す
		    post.setEntity(new UrlEncodedFormEntity(Arrays.asList(nvps), HTTP.UTF_8));
		    // Redirects and Set-Cookie headers are handled by the client, so the session cookies
		    // land in the shared cookie store.
		    HttpResponse response = http.execute(post);
		    logger.debug("ログインステータスコード: " + response.getStatusLine().getStatusCode());
		    HttpEntity entity = response.getEntity();
		    // Consuming the body releases the connection so the same client can reuse it for the
		    // next request.
		    EntityUtils.consume(entity);
		    
		    // Cookieがあるかどうかでログイン可否を判断
			List<Cookie> cookies = http.getCookieStore().getCookies();
			if(! cookies.isEmpty()) {
				auth = true;
			}
		} catch(IOException ex){
			logger.error("ログイン時に問題が発生", ex);
		}
		return auth;
	}
	
	/**
	 * ログアウトする
	 * @return 成功、失敗の真偽値
	 * @throws URISyntaxException
	 * @throws HttpException
	 * @throws InterruptedException
	 */
	public boolean logout() throws URISyntaxException, HttpException, InterruptedException{
		// Returns true only for HTTP 200; any other status or an IOException gives false, and the
		// cookie store is not cleared here.
		boolean result = false;
		HttpGet method = new HttpGet(LOGOUT_PAGE);
		try{
			HttpResponse response = http.execute(method);
			logger.debug("ログアウトステータスコード: " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result=true;
			}
			EntityUtils.consume(response.getEntity());

		} catch(IOException ex){
			logger.error("ログアウト時に問題が発生", ex);
		}
		return result;
	}
	
	/**
	 * Builds a search URL from the kind, the UTF-8 encoded word, page, sort and order keys, then
	 * parses the same response twice: once for result ids and once for the pager links.
	 */
	public SearchResult search(SearchKind kind, String word, SortKind sort, SortOrder order, int page) throws IOException {
		logger.debug("検索:" + word);
		
		InputStream is = null;
		ArrayList<NicoContent> conts = new ArrayList<NicoContent>();

		// "http://www.nicovideo.jp/tag/%E9%A7%AA%E8%80%81%E3%82%BF%E3%82%B0?page=1&sort=f&order=d";
		String url = SEARCH_HEAD + kind.getKey() + "/" + URLEncoder.encode(word, "UTF-8") + "?page=" + Integer.toString(page) + "&sort=" + sort.getKey() + "&order=" + order.getKey();
		try{
			HttpGet get = new HttpGet(url);
			HttpResponse response = http.execute(get);

			is = new BufferedInputStream(response.getEntity().getContent());
			// resetするためにマークする
			assert is.markSupported();
			// The 1 MiB mark lets reset rewind the buffered stream for the second parse; reset
			// only succeeds if the first parse read no more than that past the mark.
			is.mark(1024 * 1024);
			List<Result> results = Util.parseSearchResult(is);
			for (Result r : results) {
				// One extra thumbnail-info request per hit; ids whose info cannot be read come
				// back null and are dropped, so the list may be shorter than the result count.
				NicoContent c = loadMyMovie(r.getId());
				if (c != null) {
					conts.add(c);
				}
			}
			is.reset();
			TreeMap<Integer, String> otherPages = Util.getOtherPages(is);
			
			return new SearchResult(conts, otherPages);
		} catch(IOException ex) {
			logger.error("検索結果処理時に例外発生", ex);
			// Rethrown after logging; the finally block still closes the response stream.
			throw ex;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Reads the daily ranking Atom feed and strips the rank prefix from each title; feed or I/O
	 * errors are logged and yield an empty list.
	 */
	public List<NicoContent> loadMyListDaily() throws URISyntaxException, HttpException, InterruptedException {
		List<NicoContent> list = new ArrayList<NicoContent>();
		String url ="http://www.nicovideo.jp/ranking/mylist/daily/all?rss=atom";
		logger.debug("全動画サイトのマイリスト登録数ランキング(本日)[全体] : " + url);
		HttpGet get = new HttpGet(url);
		BufferedReader reader = null;
		try{
			HttpResponse response = http.execute(get);
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"));
			list = getNicoContents(reader);
			deleteRankString(list);
			EntityUtils.consume(response.getEntity());

		} catch(FeedException ex) {
			logger.error("", ex);
		} catch(IOException ex){
			logger.error("", ex);
		}finally{
			if(reader != null){
				try {
					reader.close();
				} catch(IOException ex){
					logger.error("", ex);
				}
			}
		}
		return list;
	}
	
	public List<NicoContent> getContentsFromRss(String url) {
		logger.debug("アクセスURL: " + url);
		List<NicoContent> list = accessRssUrl(url);
		// Only ranking feeds carry a rank prefix in their titles, so only URLs containing
		// "ranking" are stripped.
		if (url.contains("ranking")) {
			deleteRankString(list);
		}
		return list;
	}
	
	/**
	 * Requests the wayback key for the video's thread; the first response line is a query-style
	 * string such as "a=1&waybackkey=K", from which K is returned.
	 */
	public String getWayBackKey(VideoInfo vi) throws IOException {
		String wayBackKeyPage = 
			"http://flapi.nicovideo.jp/api/getwaybackkey?thread=";
		String url = wayBackKeyPage + vi.getThreadId();
		HttpGet get = new HttpGet(url);
		HttpResponse response = http.execute(get);
		String res;
		try {
			int statusCode = response.getStatusLine().getStatusCode(); 
			// A non-200 status throws, and the finally block still drains the entity.
			if (statusCode != HttpStatus.SC_OK) {
				throw new IOException("waybackkey get error " + statusCode);
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			res = br.readLine();
			logger.debug("wayback get result text: " + res);
		} finally {
			EntityUtils.consume(response.getEntity());
		}
		String keyWayBackKey = "waybackkey";
		String[] keyValues = res.split("&");
		for (String s : keyValues) {
			// The limit of 2 keeps any '=' inside the value, so "waybackkey=x=y" yields "x=y".
			String[] kv = s.split("=", 2);
			if (keyWayBackKey.equals(kv[0])) {
				return kv[1];
			}
		}
		// Reached when no pair has the key waybackkey.
		throw new IOException("wayback key get fail: " + res);
	}

	/**
	 * Cuts each title after the first full-width colon; for "第1位：Song" the result is "Song".
	 * Without a colon indexOf gives -1, so the offset is 0 and the title stays unchanged.
	 */
	private void deleteRankString(List<NicoContent> list){
		for(NicoContent c : list){
			String title = c.getTitle();
			int offset = title.indexOf("\uff1a") + 1; // :の次から始めるため
			c.setTitle(title.substring(offset));
		}
	}
	
	/**
	 * Reads the list's Atom feed by number; feed or I/O errors give an empty list.
	 */
	public List<NicoContent> loadMyList(String listNo){
		String url = MY_LIST_PAGE_HEADER + listNo + "?rss=atom";
		logger.debug("マイリストURL: " + url);
		return accessRssUrl(url);
	}
	/**
	 * Returns the raw response stream without consuming the entity, so the caller must read and
	 * close it to free the connection; loadMyMovie does this in its finally block.
	 */
	public InputStream getThumbInfo(String movieNo) throws IOException{
		String url = MOVIE_THUMBNAIL_PAGE_HEADER + movieNo;
		logger.debug("動画サムネイルURL: " + url);
		HttpGet get = new HttpGet(url);
		HttpResponse response = http.execute(get);
		return response.getEntity().getContent();
	}
	
	/**
	 * Fetches the thumbnail-info XML and builds a NicoContent holding only the watch URL and title
	 * of the first thumb element; parse or I/O failures and a status="fail" root all return null.
	 */
	public NicoContent loadMyMovie(String movieNo){
		NicoContent cont = null;
		InputStream re = null;
		try {
			re = getThumbInfo(movieNo);
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			// 外部エンティティを読み込まない
			dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbfactory.newDocumentBuilder();
			Document doc = builder.parse(re);
			Element root = doc.getDocumentElement();
			// 情報が取得できない場合はstatus='fail'が返ってくる。
			if("fail".equals(root.getAttribute("status"))){
				logger.warn("情報取得できません: " + movieNo);
				return null;
			}
			NodeList thumbs = root.getElementsByTagName("thumb");
			cont = new NicoContent();

			Element element = (Element)thumbs.item(0);
			String watch_url = element.getElementsByTagName("watch_url").item(0).getFirstChild().getNodeValue();
			cont.setPageLink(watch_url);
			String title = element.getElementsByTagName("title").item(0).getFirstChild().getNodeValue();
			cont.setTitle(title);
		}catch(SAXException ex){
			logger.error("", ex);
		}catch(IOException ex){
			logger.error("", ex);
		}catch(ParserConfigurationException ex){
			logger.error("", ex);
		}finally{
			try {
				if(re != null){
					re.close();
				}
			}catch(IOException ex){
				logger.error("", ex);
			}
		}
		return cont;
	}
	
	/**
	 * Shared by the feed readers: on FeedException it logs a warning and on IOException an error,
	 * and in both cases returns the empty list created up front.
	 */
	private List<NicoContent> accessRssUrl(String url){
		List<NicoContent> contList = new ArrayList<NicoContent>();
		HttpGet get = new HttpGet(url);
		BufferedReader reader = null;
		try{
			HttpResponse response = http.execute(get);
			reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(),
					"UTF-8"));
			// TraceまではRSSの内容をログに書き出す
			if (logger.isTraceEnabled()) {
				String str;
				// With trace on, the whole feed is logged and the reader rewound; reset needs the
				// feed to fit within the 1 Mi character mark.
				reader.mark(1024 * 1024);
				while ((str = reader.readLine()) != null){
					logger.trace(str);
				}
				reader.reset();
			}
			contList = getNicoContents(reader);
		} catch(FeedException ex){
			logger.warn("アクセスできません: " + url);
			logger.debug("", ex);
		} catch(IOException ex){
			logger.error("", ex);
		}finally{
			if(reader != null){
				try {
					reader.close();
				} catch(IOException ex){
					logger.error("", ex);
				}
			}
		}
		return contList;
	}

	/**
	 * feedからnicoContentオブジェクトのリストを作成します。
	 * @throws FeedException 
	 */
	private List<NicoContent> getNicoContents(Reader reader) throws FeedException {
		List<NicoContent> contList;
		SyndFeedInput input = new SyndFeedInput();
		// Rome detects the feed type (RSS or Atom) and maps entries to SyndEntry objects.
		SyndFeed feed = input.build(reader);
		List<SyndEntryImpl> list = feed.getEntries();
		// A feed with no entry list yields an empty list rather than null.
		if (list == null) {
			contList = new ArrayList<NicoContent>();
		} else {
			contList = createContentsList(list); 
		}
		return contList;
	}

	/**
	 * Each entry's title and link are copied directly; the HTML content bodies are parsed with a
	 * Swing HTML parser to pull out a thumbnail image and a description.
	 */
	private List<NicoContent> createContentsList(List<SyndEntryImpl> list) {
		List<NicoContent> contList = new ArrayList<NicoContent>();
		for (SyndEntryImpl entry: list) {
		    NicoContent content = new NicoContent();
		    content.setTitle(entry.getTitle());
		    content.setPageLink(entry.getLink());
		    
		    // One callback per entry, shared across all of that entry's content blocks, so the
		    // description text from several blocks is concatenated.
		    class CallBack extends HTMLEditorKit.ParserCallback {
		    	private String imageLink = new String();
		    	private StringBuilder description = new StringBuilder();
		    	private boolean descFlag;
		    	@Override
		    	public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
		    		logger.debug("--------<" + t.toString() + ">--------");
		    		logger.debug(a);
		    		if (HTML.Tag.IMG.equals(t)){
		    			// Each IMG overwrites the previous value, so the last image's src wins; it
		    			// stays the empty string if there is none.
		    			imageLink = a.getAttribute(HTML.Attribute.SRC).toString();
		    		}
		    	}
		    	// 動画の詳細だけを取得
		    	@Override
		    	public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
		    		if (HTML.Tag.P.equals(t)) {
		    			// クラスがnico-descriptionの場合に真
		    			if ("nico-description".equals(a.getAttribute(HTML.Attribute.CLASS).toString())) {
		    				// Text is collected only from a paragraph whose class is exactly
		    				// "nico-description".
		    				descFlag = true;
		    			}
		    		}
		    		logger.debug("--------<" + t.toString() + ">--------");
		    		logger.debug(a);
		    	}
		    	@Override
		    	public void handleEndTag(HTML.Tag t, int pos) {
		    		if (HTML.Tag.P.equals(t)) {
		    			// Any closing P ends collection, including one that closes a different
		    			// paragraph.
		    			descFlag = false;
		    		}
		    		logger.debug("--------</" + t.toString() + ">--------");
		    	}
		    	@Override
		    	public void handleText(char[] data, int pos) {
		    		if (descFlag) {
		    			description.append(data);
		    		}
		    		logger.debug("--------TEXT--------");
		    		logger.debug(data);
		    	}
		    	
		    	private void printAttributes(MutableAttributeSet a) {
		    		for(@SuppressWarnings("rawtypes")
					Enumeration e = a.getAttributeNames(); e.hasMoreElements();) {
		    			Object key = e.nextElement(); 
		    			logger.debug("---- " + key.toString() + " : " + a.getAttribute(key));
		    		}
		    	}
				public String getImageLink() {
					return imageLink;
				}
				public String getDescription() {
					return description.toString();
				}
		    }
		    CallBack callBack = new CallBack();
		    for (SyndContentImpl sc : (List<SyndContentImpl>) entry.getContents()) {
			    try {
			    	Reader reader = new StringReader(sc.getValue());
			    	// 部分的にしか解析しないのでignoreCharset=trueに
					new ParserDelegator().parse(reader, callBack, true);
				} catch (IOException ex) {
					logger.error("RSSの読み込み失敗: " + content.getTitle());
				}
		    }
		    content.setImageLink(callBack.getImageLink());
		    content.setDescription(callBack.getDescription());
		    contList.add(content);
		}
		return contList;
	}
	
	/**
	 * Resolves the real video id and title from the watch page, then reads the getflv parameters;
	 * ids starting with "nm" get "?as3=1" appended. When needs_key is "1", thread-key parameters
	 * for thread_id are fetched as well; otherwise keyMap stays empty.
	 */
	public VideoInfo getVideoInfo(String videoId) throws IOException {
		GetRealVideoIdResult res = accessWatchPage(videoId);
		String realVideoId = res.videoId;
		String accessUrl = GET_FLV_INFO + realVideoId;
		if (realVideoId.startsWith("nm")) {
			accessUrl += "?as3=1";
		}
		Map<String, String> map = getParameterMap(accessUrl);
		LinkedHashMap<String, String> keyMap = new LinkedHashMap<String, String>();
		if ("1".equals(map.get("needs_key"))) {
			keyMap = getParameterMap(GET_THREAD_KEY_PAGE + map.get("thread_id"));
		}
		// keyMap later becomes extra attributes in the legacy comment request.
		return new VideoInfo(realVideoId, res.title, map, keyMap);
	}

	/**
	 * Reads the whole body into one string, joining lines without separators, and splits it into
	 * an ordered key/value map.
	 */
	private LinkedHashMap<String, String> getParameterMap(String accessUrl)
			throws IOException, IllegalStateException {
		logger.debug("アクセス: " + accessUrl);
		HttpGet get = new HttpGet(accessUrl);
		BufferedReader reader = null;
		String resultString;
		try{
			HttpResponse response = http.execute(get);
			reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(),
					"UTF-8"));
			StringBuilder strBuilder = new StringBuilder();
			String str;
			while ((str = reader.readLine()) != null){
				strBuilder.append(str);
			}
			resultString = strBuilder.toString();
			// The entity is drained before the reader is closed so the connection goes back to the
			// client.
			EntityUtils.consume(response.getEntity());
			logger.debug(resultString);
		} finally {
			if(reader != null){
				reader.close();
			}
		}
		// The body is a query-style string; for example "a=1&b=&c=3" gives {a=1, b=, c=3}, and every
		// pair must contain "=". Insertion order is kept because keyMap entries are written into the
		// comment request in this order.
		String[] params = resultString.split("&");
		// 順序を保持する
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (String param : params) {
			String[] elm = param.split("=", 2);
			map.put(elm[0], elm[1]);
		}
		return map;
	}
	
	private String getTitleInWatchPage(InputStream content) throws IOException {
		String TITLE_PARSE_STR_START = "<title>";
		
		BufferedReader br = new BufferedReader(new InputStreamReader(content, "UTF-8"));
		String ret;
		while ((ret = br.readLine()) != null) {
			int index = ret.indexOf(TITLE_PARSE_STR_START);
			
			if (index >= 0) {
				return ret.substring(index + TITLE_PARSE_STR_START.length(), ret.indexOf(" \u2010", index));
			}
		}
		return "";
	}
	
	/**
	 * Pairs the id taken from the redirect with the page title so accessWatchPage can return both
	 * values from one request.
	 */
	private static class GetRealVideoIdResult {
		private final String videoId;
		private final String title; 
		
		private GetRealVideoIdResult(String videoId, String title) {
			this.videoId = videoId;
			this.title = title;
		}
	}
	
	/**
	 * A new HttpContext per call collects the redirect URIs the client followed. With no redirect
	 * the id stays as given; with exactly one, the WATCH_PAGE prefix is removed from that
	 * location, so WATCH_PAGE + "X" yields "X"; with more than one, an IOException is thrown.
	 */
	private GetRealVideoIdResult accessWatchPage(String videoId) throws IOException {
		String realId = videoId;

		String watchUrl = WATCH_PAGE + videoId;
		logger.debug("アクセス: " + watchUrl);
		HttpGet get = new HttpGet(watchUrl);
		HttpContext context = new BasicHttpContext();
		HttpResponse response = http.execute(get,context);
		String title;
		try {
			RedirectLocations rl
				= (RedirectLocations) context.getAttribute(DefaultRedirectStrategy.REDIRECT_LOCATIONS);
			if (rl != null) {
				List<URI> locations = rl.getAll();
				logger.debug("リダイレクト数: " + locations.size());
				if (locations.size() == 1) {
					realId = locations.get(0).toString().replace(WATCH_PAGE, "");
				} else if (locations.size() > 1) {
					throw new IOException("有料動画と思われるため処理を中断しました: " + ArrayUtils.toString(locations));
				}
			}
			// The title is read from the final page after redirects, and finally drains the rest
			// of the body.
			title = getTitleInWatchPage(response.getEntity().getContent());
		} finally {
			EntityUtils.consume(response.getEntity());
		}
		return new GetRealVideoIdResult(realId, title);
	}

	/**
	 * @param saveDir 保存先ディレクトリ
	 * @param needLowFile 低画質ファイルが必要か
	 * @param nowStatus 現在の取得状態
	 */
	public GetFlvResult getFlvFile(VideoInfo vi, File saveDir, NamePattern np, Status nowStatus, boolean needLowFile, ProgressListener listener) throws IOException, URISyntaxException, HttpException, InterruptedException {
		// When a smile URL exists it is fetched first, only to pull the uploader's user name that
		// goes into every GetFlvResult.
		URL notifierUrl = vi.getSmileUrl();
		String userName = null;
		if (notifierUrl != null) {
			HttpGet get = new HttpGet(notifierUrl.toString());
			HttpResponse response = http.execute(get);
			userName = Util.getUserName(response.getEntity().getContent());
			EntityUtils.consume(response.getEntity());
		}
		URL url = vi.getVideoUrl();
		// すでに低画質を取得済み、あるいは、低画質は不要にも関わらず、低画質ファイルの場合はスルー 
		if ((nowStatus != Status.GET_LOW && needLowFile) || ! url.toString().contains("low")) {
			boolean isNotLow = ! url.toString().contains("low");
			// The name pattern builds the base name from the real id and whether the file is the
			// full-quality one; the extension is added later from the content type.
			File downloadFile = new File(saveDir, np.createFileName(vi.getRealVideoId(), isNotLow));
			HttpGet get = new HttpGet(url.toURI());
			HttpResponse response = http.execute(get);
			// テキストが返ってきた場合は取得出来ない「エラー」とする
			String contentType = response.getEntity().getContentType().getValue();
			logger.debug(contentType);
			logger.debug(downloadFile.toString());
			// A text/plain or text/html reply means no video was served, so nothing is written and
			// GET_INFO is returned.
			if (!"text/plain".equals(contentType) && !"text/html".equals(contentType)) {
				String ext = Util.getExtention(contentType);
				// getContentLength is negative when the server sends no length, and that value is
				// passed through to the progress listener as the total.
				long fileSize = response.getEntity().getContentLength();
				int BUF_SIZE = 32 * 1024; // 32KB
				BufferedInputStream in = new BufferedInputStream(response.getEntity().getContent());
				File file = new File(downloadFile.toString() + "."+ ext);
				logger.info("保存します(" + fileSize / 1024 + "KB): " + file.getPath());
				FileOutputStream fos = new FileOutputStream(file);
				BufferedOutputStream out = new BufferedOutputStream(fos);
				
				try {
					long downloadSize = 0;
					byte[] buffer = new byte[BUF_SIZE];
					int i;
					while ((i = in.read(buffer)) != -1) {
						out.write(buffer, 0, i);
						downloadSize += i;
						listener.progress(fileSize, downloadSize);
						if (listener.getCancel()) {
							// Cancelling returns a null file with GET_INFO, leaving the partially
							// written file on disk.
							return new GetFlvResult(null, Status.GET_INFO, userName);
						}
					}
					EntityUtils.consume(response.getEntity());
				} finally {
					// Cancelling or a failed read or write also closes the file and frees the connection.
					out.close();
					get.releaseConnection();
				}
				in.close();
				// The returned status records which quality was saved: GET_LOW for a "low" URL,
				// otherwise GET_FILE.
				if (url.toString().contains("low")) {
					return new GetFlvResult(file, Status.GET_LOW, userName);
				}
				return new GetFlvResult(file, Status.GET_FILE, userName);
			} else {
				logger.error("取得できませんでした. サーバが混みあっている可能性があります: " + vi.getRealVideoId());
			}
			EntityUtils.consume(response.getEntity());
			return new GetFlvResult(null, Status.GET_INFO, userName);
		} else {
			logger.info("エコノミー動画のためスキップ: " + vi.getRealVideoId());
		}
		return new GetFlvResult(null, nowStatus, userName);
	}

	/**
	 * @param fileName ファイル名
	 * @param nowStatus 現在の取得状態
	 */
	public GetFlvResult getFlvFile(VideoInfo vi, String fileName, Status nowStatus, boolean needLowFile, ProgressListener listener) throws IOException, URISyntaxException, HttpException, InterruptedException {
		// Splits a path into its last segment and the directory prefix; for "out/sm9" the name is
		// "sm9" and the directory is "out/". A bare name gives an empty prefix, which resolves to
		// the working directory.
		String file = FilenameUtils.getName(fileName);
		String dir = fileName.substring(0, fileName.length() - file.length());
		NamePattern np = new NamePattern(file, "", "", "");
		return getFlvFile(vi, new File(dir).getAbsoluteFile(), np, nowStatus, needLowFile, listener);
	}

	public GetFlvResult getFlvFile(VideoInfo vi, String fileName, ProgressListener listener) throws IOException, URISyntaxException, HttpException, InterruptedException {
		// Starts from GET_INFO with needLowFile true, so even a "low" URL is downloaded.
		return getFlvFile(vi, fileName, Status.GET_INFO, true, listener);
	}

	public GetFlvResult getFlvFile(VideoInfo vi) throws IOException, URISyntaxException, HttpException, InterruptedException {
		// Saves under the real video id in the working directory and reports no progress.
		return getFlvFile(vi, vi.getRealVideoId(), Status.GET_INFO, true, ProgressListener.EMPTY_LISTENER);
	}

	public File getCommentFile(VideoInfo vi, String fileName, WayBackInfo wayback, int commentNum) throws Exception {
		return downloadComment(vi, fileName, false, wayback, commentNum);
	}

	public File getCommentFile(VideoInfo vi, String fileName) throws Exception {
		return downloadComment(vi, fileName, false, null, null);
	}

	public File getTCommentFile(VideoInfo vi, String fileName) throws Exception {
		// Fork comments always use the legacy request format, asking for 1000 entries.
		return downloadComment(vi, fileName, true, null, 1000, true);
	}

	private File downloadComment(VideoInfo vi, String fileName,
			boolean isTcomm, WayBackInfo wayback, Integer commentNum) throws Exception {
		return downloadComment(vi, fileName, isTcomm, wayback, commentNum, false);
	}
	
	/**
	 * POSTs an XML request body to the message server and streams the reply to fileName, adding
	 * ".xml" unless it is already present; any failure is rethrown wrapped with the cause. The
	 * finally block drains the response and closes the file on both paths.
	 */
	private File downloadComment(VideoInfo vi, String fileName,
			boolean isTcomm, WayBackInfo wayback, Integer commentNum,
			boolean deprecated) throws Exception {
		HttpResponse response = null;
		
		BufferedOutputStream bos = null;
		try {
			HttpPost post = new HttpPost(vi.getMessageUrl().toString());
			String param;
			// 旧形式か投稿者コメントの場合は旧形式のパラメータを使う
			if (deprecated || isTcomm) {
				param = createCommendDownloadParameter20101222(vi, isTcomm, wayback, commentNum);
			} else {
				param = createCommendDownloadParameter(vi, wayback, commentNum);
			}
			StringEntity se = new StringEntity(param);
			post.setEntity(se);
			response = http.execute(post);
			
			InputStream is = response.getEntity().getContent();
			BufferedInputStream bis = new BufferedInputStream(is);
			
			// ファイル名の調整
			String outputFileName = fileName.endsWith(".xml") ? fileName : (fileName + ".xml");
			bos = new BufferedOutputStream(new FileOutputStream(outputFileName));
			byte [] buf = new byte [1024 * 1024];
			int read;
			while ((read = bis.read(buf, 0, buf.length)) > 0) {
				bos.write(buf, 0, read);
			}
			
			return new File(outputFileName);
		} catch (Exception e) {
			throw new Exception("コメントダウンロードに失敗しました。", e);
		} finally {
			if(response!= null){
				EntityUtils.consume(response.getEntity());
			}
			
			if (bos != null) {
				bos.close();
			}
		}
		
	}
	
	/**
	 * コメント取得リクエストのパラメータを作成する .
	 * 
	 * @param vi
	 *            情報の保持しているオブジェクト
	 * @return リクエストのパラメータ
	 */
	private String createCommendDownloadParameter(VideoInfo vi, WayBackInfo wayback, Integer commentNum) {
		String quote = "\"";

		Map<String, String> th = new HashMap<String, String>();
		th.put("thread", vi.getThreadId());
		th.put("version", "20090904"); // version=\"20090904\"は固定値
		th.put("user_id", vi.getUserId());

		Map<String, String> leaf = new HashMap<String, String>();
		leaf.put("thread", vi.getThreadId());
		leaf.put("user_id", vi.getUserId());
		if (wayback != null) {
			th.put("when", Long.toString(wayback.getTime()));
			th.put("waybackkey", wayback.getKey());
			leaf.put("when", th.get("when"));
			leaf.put("waybackkey", th.get("waybackkey"));
		}

		// Video length in whole minutes, rounded up: 125 seconds gives ceil(2.08) = 3.
		int length = (int)Math.ceil(vi.getVideoLength() / 60d); // (分)
		int max100perMin = 720;
		// Up to 719 minutes each minute asks for 100 comments; beyond that the total is capped
		// near 72000. For example, 1000 minutes gives 72000 / 1000 = 72 per minute.
		int perMin = length < max100perMin ? 100 : max100perMin * 100 / length;
		
		int resFrom = commentNum != null ? commentNum : vi.getResFrom(); // 取得件数
		// Minute range, per-minute count and overall count; 3 minutes with 1000 comments gives
		// "0-3:100,1000".
		String element = "0-" + length + ":" + perMin + "," + resFrom;
		
		StringBuilder str = new StringBuilder();
		str.append("<packet>");
		str.append("<thread");
		for (String k : th.keySet()) {
			String v = th.get(k);
			str.append(" ");
			str.append(k);
			str.append("=");
			str.append(quote);
			str.append(v);
			str.append(quote);
		}
		
		str.append(" />");
		str.append("<thread_leaves");
		
		for (String k : leaf.keySet()) {
			// Values are read from th, so every key in leaf must also exist in th with the same
			// value. This holds while both maps carry the same thread, user_id and wayback values.
			String v = th.get(k);
			str.append(" ");
			str.append(k);
			str.append("=");
			str.append(quote);
			str.append(v);
			str.append(quote);
		}
		
		str.append(">");
		str.append(element);
		str.append("</thread_leaves>");
		str.append("</packet>");
		return str.toString();
	}
	
	/**
	 * 旧形式のコメント取得リクエストのパラメータを作成する .
	 * 
	 * @param vi
	 *            情報の保持しているオブジェクト
	 * @return リクエストのパラメータ
	 */
	private String createCommendDownloadParameter20101222(VideoInfo vi, boolean isTcomm, WayBackInfo wayback, Integer commentNum) {
		// A null, zero or negative commentNum falls back to the video's own res_from value.
		int resFrom = commentNum != null && commentNum > 0 ? commentNum : vi.getResFrom(); // 取得件数  
		String tcommStr = isTcomm ? "fork=\"1\" " : "";
		String wayBackStr = wayback != null ? "when=" + "\"" + wayback.getTime() + "\"" + " waybackkey=" + "\"" + wayback.getKey() + "\" " : "";

		StringBuilder builder = new StringBuilder();
		Set<String> keySet = vi.getKeyMap().keySet();
		// Every thread-key parameter from getVideoInfo, if any, is written as a quoted attribute,
		// each followed by a space.
		if (!keySet.isEmpty()) {
			for (String key : keySet) {
				builder.append(key).append("=\"").append(vi.getKeyMap().get(key)).append("\" ");
			}
		}
		String officialOption = builder.toString();
		// res_fromはマイナスを付けて渡す
		String request =
			"<thread " +
			"user_id=\"" + vi.getUserId() + "\" " +  
			"res_from=\"" + (-1 * resFrom) + "\" " + 
			"version=\"20061206\" " +
			"thread=\"" + vi.getThreadId() + "\" " + 
			wayBackStr +
			tcommStr +
			officialOption +
			"/>";
		
		return request;
	}

	/**
	 * Loads the add page for the video, scrapes item_type, item_id and the API token, then POSTs
	 * them as a form with the list id as group_id.
	 */
	public void addMyList(String myListId, String videoId) throws IOException {
		String itemType = null;
		String itemId = null;
		String token = null;
		
		HttpGet get = new HttpGet(ADD_MYLIST_PAGE + videoId);
		HttpResponse response = http.execute(get);
		HttpEntity entity = response.getEntity();
		try {
			InputStream is = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			// The capture is greedy, so it runs to the last quote on the matching line.
			Pattern pattern = Pattern.compile("input type=\"hidden\" name=\"item_type\" value=\"(.+)\"");
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = pattern.matcher(line);
				if (m.find()) {
					itemType = m.group(1);
					break;
				}
			}
			// The scans share one reader, so item_id is searched only in lines after the item_type
			// match, and the token only after that; a field appearing earlier is not found.
			pattern = Pattern.compile("input type=\"hidden\" name=\"item_id\" value=\"(.+)\"");
			while ((line = reader.readLine()) != null) {
				Matcher m = pattern.matcher(line);
				if (m.find()) {
					itemId = m.group(1);
					break;
				}
			}
			pattern = Pattern.compile("NicoAPI\\.token = \"(.*)\";");
			while ((line = reader.readLine()) != null) {
				Matcher m = pattern.matcher(line);
				if (m.find()) {
					token = m.group(1);
					break;
				}
			}
		} finally {
			EntityUtils.consume(entity);
		}
		// All three values must be found; otherwise an IOException reports which ones are null.
		if (itemType != null && itemId != null && token != null) {
			StringEntity se = new StringEntity(
					"group_id=" + myListId +
					"&item_type=" + itemType + 
					"&item_id=" + itemId +
					"&description=" + "" +
					"&token=" + token);
			HttpPost post = new HttpPost("http://www.nicovideo.jp/api/mylist/add");
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setEntity(se);
			response = http.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			EntityUtils.consume(response.getEntity());
			// Only HTTP 200 counts as success; the response body itself is not inspected.
			if (statusCode != HttpStatus.SC_OK) {
				throw new IOException("マイリスト登録に失敗マイリスト:" + myListId + ", 動画ID:" + videoId);
			}
		} else {
			throw new IOException("マイリスト登録に必要な情報が取得できませんでした。 " +
					"マイリスト:" + myListId + ", 動画ID:" + videoId +
					", item_type:" + itemType + ", item_id:" + itemId + ", token:" + token);
		}
	}

}
