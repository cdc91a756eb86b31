/*
 * Stand-in for the Douban site, which can't be reached from here. It serves the four hosts that
 * the app names: api.douban.com (Atom feeds, and JSON under /v2), book.douban.com (HTML pages),
 * www.douban.com (OAuth 2: a plain stand-in whose page approves at once) and img3.douban.com
 * (placeholder images). Every answer is computed from stubs/site-data.txt and the request; writes
 * change what later reads return until the server stops.
 *
 * Run from the project root: java stubs/DoubanSite.java
 * It listens on 127.0.0.1:80 (HTTP) and 127.0.0.1:443 (HTTPS); stubs/hosts maps the hosts to
 * 127.0.0.1. The TLS key stubs/site.p12 (password "stubsite") is made with keytool when missing.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DoubanSite {
	static final String Store = "stubs/site.p12";
	static final String StorePassword = "stubsite";
	static final String Hosts = "api.douban.com,www.douban.com,book.douban.com,img3.douban.com";
	/** Items on one page of the site's HTML lists. */
	static final int HtmlPageSize = 15;
	/** The status that the app reads as an expired login. */
	static final int ExpiredToken = 106;

	static class Book {
		String id, title, subtitle, translator, publisher, pubdate, price, pages, isbn, tags, summary, intro, rating;
		List<String> authors;
		int raters;
	}

	static class Reader {
		String uid, id, name, signature, desc, location;
	}

	static class Review {
		String id, book, uid, date, title, content;
		int rating, votes, comments;
	}

	/** A reader's collection of one book; status is do, wish or collect. */
	static class Interest {
		String uid, book, status, date, comment;
		int rating;
	}

	static class DouList {
		String id, uid, date, title, intro;
		int recommend;
		List<String[]> books = new ArrayList<>(); // {book id, comment}
	}

	static final List<Book> books = new ArrayList<>();
	static final List<Reader> readers = new ArrayList<>();
	static final List<Review> reviews = new ArrayList<>();
	static final List<Interest> interests = new ArrayList<>();
	static final List<DouList> douLists = new ArrayList<>();
	static final Map<String, String> codes = new HashMap<>(); // authorization code -> uid
	static final Map<String, String> tokens = new HashMap<>(); // access token -> uid
	static final SecureRandom random = new SecureRandom();
	static String signInUid;
	static int nextReviewId = 9001;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		load(args.length > 0 ? args[0] : "stubs/site-data.txt");
		if (!new File(Store).exists()) {
			makeKey();
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		http.createContext("/", DoubanSite::handle);
		https.createContext("/", DoubanSite::handle);
		http.start();
		https.start();
		System.out.println("DoubanSite: listening on 127.0.0.1:80 and :443");
	}

	// ---------------------------------------------------------------- data

	static void load(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.replace("\\n", "\n").split("\t", -1);
			switch (f[0]) {
			case "book": {
				Book b = new Book();
				b.id = f[1]; b.title = f[2]; b.subtitle = f[3];
				b.authors = Arrays.asList(f[4].split(" / "));
				b.translator = f[5]; b.publisher = f[6]; b.pubdate = f[7]; b.price = f[8]; b.pages = f[9];
				b.isbn = f[10]; b.rating = f[11]; b.raters = Integer.parseInt(f[12]);
				b.tags = f[13]; b.summary = f[14]; b.intro = f[15];
				books.add(b);
				break;
			}
			case "reader": {
				Reader r = new Reader();
				r.uid = f[1]; r.id = f[2]; r.name = f[3]; r.signature = f[4]; r.desc = f[5]; r.location = f[6];
				readers.add(r);
				break;
			}
			case "signin":
				signInUid = f[1];
				break;
			case "review": {
				Review r = new Review();
				r.id = f[1]; r.book = f[2]; r.uid = f[3];
				r.rating = Integer.parseInt(f[4]); r.votes = Integer.parseInt(f[5]); r.comments = Integer.parseInt(f[6]);
				r.date = f[7]; r.title = f[8]; r.content = f[9];
				reviews.add(r);
				break;
			}
			case "interest": {
				Interest i = new Interest();
				i.uid = f[1]; i.book = f[2]; i.status = f[3]; i.rating = Integer.parseInt(f[4]); i.date = f[5]; i.comment = f[6];
				interests.add(i);
				break;
			}
			case "doulist": {
				DouList d = new DouList();
				d.id = f[1]; d.uid = f[2]; d.recommend = Integer.parseInt(f[3]); d.date = f[4]; d.title = f[5]; d.intro = f[6];
				for (String item : f[7].split("\\|")) {
					int colon = item.indexOf(':');
					d.books.add(new String[] {item.substring(0, colon), item.substring(colon + 1)});
				}
				douLists.add(d);
				break;
			}
			default:
				throw new IOException("unknown record: " + f[0]);
			}
		}
	}

	static Book book(String id) {
		for (Book b : books) {
			if (b.id.equals(id) || b.isbn.equals(id)) {
				return b;
			}
		}
		return null;
	}

	/** A reader by uid or by numeric id. */
	static Reader reader(String id) {
		for (Reader r : readers) {
			if (r.uid.equals(id) || r.id.equals(id)) {
				return r;
			}
		}
		return null;
	}

	static Review review(String id) {
		for (Review r : reviews) {
			if (r.id.equals(id)) {
				return r;
			}
		}
		return null;
	}

	static Interest interest(String uid, String bookId) {
		for (Interest i : interests) {
			if (i.uid.equals(uid) && i.book.equals(bookId)) {
				return i;
			}
		}
		return null;
	}

	static DouList douList(String id) {
		for (DouList d : douLists) {
			if (d.id.equals(id)) {
				return d;
			}
		}
		return null;
	}

	static List<Interest> interests(String uid, String status) {
		List<Interest> result = new ArrayList<>();
		for (Interest i : interests) {
			if (i.uid.equals(uid) && i.status.equals(status)) {
				result.add(i);
			}
		}
		result.sort((a, b) -> b.date.compareTo(a.date));
		return result;
	}

	static List<Review> reviewsBy(String uid) {
		List<Review> result = new ArrayList<>();
		for (Review r : reviews) {
			if (r.uid.equals(uid)) {
				result.add(r);
			}
		}
		return result;
	}

	static List<DouList> douListsOf(String uid) {
		List<DouList> result = new ArrayList<>();
		for (DouList d : douLists) {
			if (d.uid.equals(uid)) {
				result.add(d);
			}
		}
		return result;
	}

	static String bookImage(Book b) {
		return "http://img3.douban.com/spic/s" + b.id + ".jpg";
	}

	static String avatar(Reader r) {
		return "http://img3.douban.com/icon/u" + r.id + ".jpg";
	}

	/** "author / translator / publisher / pubdate / price", the line that the site prints under a title. */
	static String misc(Book b) {
		List<String> parts = new ArrayList<>(b.authors);
		for (String s : new String[] {b.translator, b.publisher, b.pubdate, b.price.isEmpty() ? "" : b.price + "元"}) {
			if (!s.isEmpty()) {
				parts.add(s);
			}
		}
		return String.join(" / ", parts);
	}

	static <T> List<T> page(List<T> all, int start, int count) {
		int from = Math.min(Math.max(start, 0), all.size());
		return all.subList(from, Math.min(from + Math.max(count, 0), all.size()));
	}

	// ---------------------------------------------------------------- HTTP

	static class Reply {
		int status;
		String type;
		byte[] body;
		String location;

		Reply(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static Reply xml(String body) {
		return new Reply(200, "application/atom+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
	}

	static Reply html(String title, CharSequence body) {
		return new Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"/><title>"
				+ esc(title) + "</title></head>\n<body>\n" + body + "\n<div id=\"footer\">© douban.com</div>\n</body></html>\n");
	}

	static Reply json(int status, String body) {
		return new Reply(status, "application/json; charset=utf-8", body);
	}

	static Reply status(int status) {
		return new Reply(status, "text/plain; charset=utf-8", "status " + status);
	}

	static void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			query.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
			reply = route(host, ex.getRequestMethod(), path, query, ex.getRequestHeaders().getFirst("Authorization"));
		} catch (Exception e) {
			e.printStackTrace();
			reply = status(500);
		}
		if (reply.location != null) {
			ex.getResponseHeaders().set("Location", reply.location);
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		boolean noBody = reply.status < 200 || reply.status == 204 || ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
		if (!noBody) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(reply.body);
			}
		}
		ex.close();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> result = new HashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				result.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	static int number(Map<String, String> query, String key, int defaultValue) {
		try {
			return Integer.parseInt(query.get(key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	static Reply route(String host, String method, String[] p, Map<String, String> q, String authorization) throws IOException {
		int n = p.length;
		if (host.equals("img3.douban.com")) {
			return pictured(p[n - 1]) ? image(p[0], p[n - 1]) : status(404);
		}
		if (host.equals("www.douban.com") && n == 3 && p[0].equals("service") && p[1].equals("auth2")) {
			return p[2].equals("auth") ? authorize(q) : p[2].equals("token") ? token(q) : status(404);
		}
		if (host.equals("api.douban.com")) {
			if (p[0].equals("v2")) {
				return api(method, p, q, authorization);
			}
			if (n == 2 && p[0].equals("book") && p[1].equals("subjects")) {
				return searchBooks(q);
			}
			if (n == 4 && p[0].equals("book") && p[1].equals("subject") && p[2].equals("isbn")) {
				return bookEntry(p[3]);
			}
			if (n == 3 && p[0].equals("book") && p[1].equals("subject")) {
				return bookEntry(p[2]);
			}
			if (n == 4 && p[0].equals("book") && p[1].equals("subject") && p[3].equals("reviews")) {
				return bookReviews(p[2], q);
			}
			if (n == 1 && p[0].equals("people")) {
				return searchReaders(q);
			}
			if (n == 2 && p[0].equals("people")) {
				return readerEntry(p[1]);
			}
		}
		if (host.equals("book.douban.com")) {
			if (n == 1 && p[0].equals("latest")) {
				return latest();
			}
			if (n == 2 && p[0].equals("review")) {
				return reviewPage(p[1]);
			}
			if (n == 2 && p[0].equals("doulist")) {
				return douListPage(p[1], number(q, "start", 0));
			}
			if (n == 2 && p[0].equals("people")) {
				return homePage(p[1]);
			}
			if (n == 3 && p[0].equals("people")) {
				int start = number(q, "start", 0);
				switch (p[2]) {
				case "do":
				case "wish":
				case "collect":
					return readerBooksPage(p[1], p[2], start);
				case "reviews":
					return readerReviewsPage(p[1], start);
				case "doulists":
					return readerDouListsPage(p[1], start);
				}
			}
		}
		return status(404);
	}

	// ---------------------------------------------------------------- api.douban.com feeds

	static final String Namespaces = " xmlns=\"http://www.w3.org/2005/Atom\" xmlns:db=\"http://www.douban.com/xmlns/\""
			+ " xmlns:gd=\"http://schemas.google.com/g/2005\" xmlns:opensearch=\"http://a9.com/-/spec/opensearchrss/1.0/\"";

	static String feed(String title, int total, int startIndex, int maxResults, CharSequence entries) {
		return "<feed" + Namespaces + ">\n<title>" + esc(title) + "</title>\n<opensearch:startIndex>" + startIndex
				+ "</opensearch:startIndex>\n<opensearch:totalResults>" + total + "</opensearch:totalResults>\n"
				+ "<opensearch:itemsPerPage>" + maxResults + "</opensearch:itemsPerPage>\n" + entries + "</feed>\n";
	}

	static String attribute(String name, String value) {
		return value.isEmpty() ? "" : "<db:attribute name=\"" + name + "\">" + esc(value) + "</db:attribute>\n";
	}

	static String bookXml(Book b, boolean detail) {
		StringBuilder s = new StringBuilder("<entry" + (detail ? Namespaces : "") + ">\n");
		s.append("<id>http://api.douban.com/book/subject/").append(b.id).append("</id>\n");
		s.append("<title>").append(esc(b.title)).append("</title>\n");
		s.append("<link href=\"http://api.douban.com/book/subject/").append(b.id).append("\" rel=\"self\"/>\n");
		s.append("<link href=\"http://book.douban.com/subject/").append(b.id).append("/\" rel=\"alternate\"/>\n");
		s.append("<link href=\"").append(bookImage(b)).append("\" rel=\"image\"/>\n");
		for (String author : b.authors) {
			s.append(attribute("author", author));
		}
		s.append(attribute("translator", b.translator)).append(attribute("publisher", b.publisher));
		s.append(attribute("pubdate", b.pubdate)).append(attribute("price", b.price)).append(attribute("isbn13", b.isbn));
		if (detail) {
			s.append(attribute("subtitle", b.subtitle)).append(attribute("pages", b.pages));
			s.append(attribute("author-intro", b.intro));
			s.append("<summary>").append(esc(b.summary)).append("</summary>\n");
			for (String tag : b.tags.split(",")) {
				String[] t = tag.split(":");
				s.append("<db:tag count=\"").append(t[1]).append("\" name=\"").append(esc(t[0])).append("\"/>\n");
			}
		}
		s.append("<gd:rating average=\"").append(b.rating).append("\" max=\"10\" min=\"0\" numRaters=\"")
				.append(b.raters).append("\"/>\n</entry>\n");
		return s.toString();
	}

	static Reply searchBooks(Map<String, String> q) {
		String key = q.getOrDefault("q", "").toLowerCase();
		List<Book> found = new ArrayList<>();
		for (Book b : books) {
			boolean match = b.title.toLowerCase().contains(key);
			for (String author : b.authors) {
				match |= author.toLowerCase().contains(key);
			}
			if (match) {
				found.add(b);
			}
		}
		int start = number(q, "start-index", 1), max = number(q, "max-results", 10);
		StringBuilder entries = new StringBuilder();
		for (Book b : page(found, start - 1, max)) {
			entries.append(bookXml(b, false));
		}
		return xml(feed("搜索 " + key + " 的结果", found.size(), start, max, entries));
	}

	static Reply bookEntry(String id) {
		Book b = book(id);
		return b == null ? status(404) : xml(bookXml(b, true));
	}

	static Reply bookReviews(String id, Map<String, String> q) {
		Book b = book(id);
		if (b == null) {
			return status(404);
		}
		List<Review> found = new ArrayList<>();
		for (Review r : reviews) {
			if (r.book.equals(b.id)) {
				found.add(r);
			}
		}
		int start = number(q, "start-index", 1), max = number(q, "max-results", 10);
		StringBuilder s = new StringBuilder();
		for (Review r : page(found, start - 1, max)) {
			Reader author = reader(r.uid);
			s.append("<entry>\n<id>http://api.douban.com/review/").append(r.id).append("</id>\n");
			s.append("<title>").append(esc(r.title)).append("</title>\n<author>\n");
			s.append("<link href=\"http://api.douban.com/people/").append(author.id).append("\" rel=\"self\"/>\n");
			s.append("<link href=\"http://www.douban.com/people/").append(author.uid).append("/\" rel=\"alternate\"/>\n");
			s.append("<link href=\"").append(avatar(author)).append("\" rel=\"icon\"/>\n");
			s.append("<name>").append(esc(author.name)).append("</name>\n</author>\n");
			s.append("<summary>").append(esc(brief(r.content))).append("</summary>\n");
			s.append("<link href=\"http://book.douban.com/review/").append(r.id).append("/\" rel=\"alternate\"/>\n");
			if (r.rating > 0) {
				s.append("<gd:rating max=\"5\" min=\"1\" value=\"").append(r.rating).append("\"/>\n");
			}
			s.append("<db:votes value=\"").append(r.votes).append("\"/>\n<db:comments value=\"").append(r.comments)
					.append("\"/>\n<published>").append(r.date).append("</published>\n</entry>\n");
		}
		return xml(feed("《" + b.title + "》的评论", found.size(), start, max, s));
	}

	static String readerXml(Reader r, boolean root) {
		return "<entry" + (root ? Namespaces : "") + ">\n<id>http://api.douban.com/people/" + r.id + "</id>\n<title>"
				+ esc(r.name) + "</title>\n<link href=\"http://api.douban.com/people/" + r.id + "\" rel=\"self\"/>\n"
				+ "<link href=\"http://www.douban.com/people/" + r.uid + "/\" rel=\"alternate\"/>\n<link href=\""
				+ avatar(r) + "\" rel=\"icon\"/>\n<content>" + esc(r.desc) + "</content>\n<db:location>"
				+ esc(r.location) + "</db:location>\n<db:signature>" + esc(r.signature) + "</db:signature>\n<db:uid>"
				+ r.uid + "</db:uid>\n</entry>\n";
	}

	static Reply searchReaders(Map<String, String> q) {
		String key = q.getOrDefault("q", "").toLowerCase();
		List<Reader> found = new ArrayList<>();
		for (Reader r : readers) {
			if (r.name.toLowerCase().contains(key) || r.uid.contains(key) || r.location.contains(key)) {
				found.add(r);
			}
		}
		int start = number(q, "start-index", 1), max = number(q, "max-results", 10);
		StringBuilder entries = new StringBuilder();
		for (Reader r : page(found, start - 1, max)) {
			entries.append(readerXml(r, false));
		}
		return xml(feed("搜索 " + key + " 的结果", found.size(), start, max, entries));
	}

	static Reply readerEntry(String id) {
		Reader r = reader(id);
		return r == null ? status(404) : xml(readerXml(r, true));
	}

	// ---------------------------------------------------------------- book.douban.com pages

	static Reply latest() {
		List<Book> latest = new ArrayList<>(books);
		latest.sort((a, b) -> date(b.pubdate).compareTo(date(a.pubdate)));
		StringBuilder s = new StringBuilder("<div id=\"wrapper\">\n<div id=\"content\">\n<h1>新书速递</h1>\n<ul class=\"cover-col\">\n");
		for (Book b : page(latest, 0, 8)) {
			s.append("<li class=\"item\"><h2>").append(esc(b.title)).append("</h2><p class=\"meta\">")
					.append(esc(String.join(" / ", b.authors) + " / " + b.pubdate + " / " + b.publisher))
					.append("</p><p class=\"intro\">").append(esc(brief(b.summary)))
					.append("</p><a href=\"http://book.douban.com/subject/").append(b.id).append("/\"><img src=\"")
					.append(bookImage(b)).append("\"/></a></li>\n");
		}
		return html("新书速递", s.append("</ul>\n</div>\n</div>"));
	}

	/** "2007-6" sorts as "2007-06". */
	static String date(String pubdate) {
		String[] p = pubdate.split("-");
		return p[0] + (p.length > 1 ? String.format("-%02d", Integer.parseInt(p[1])) : "");
	}

	static Reply reviewPage(String id) {
		Review r = review(id);
		if (r == null) {
			return status(404);
		}
		Reader author = reader(r.uid);
		Book b = book(r.book);
		return html(r.title, "<div id=\"content\">\n<h1>" + esc(r.title) + "</h1>\n<div class=\"review-head\"><img src=\""
				+ avatar(author) + "\"/><a href=\"http://book.douban.com/people/" + author.uid + "/\" class=\"user\">"
				+ esc(author.name) + "</a> 评论 <a href=\"http://book.douban.com/subject/" + b.id + "/\" class=\"book\">"
				+ esc(b.title) + "</a> <span class=\"rating\">" + (r.rating > 0 ? r.rating : "none")
				+ "</span> <span class=\"date\">" + r.date + "</span></div>\n<div class=\"review-content\">"
				+ esc(r.content).replace("\n", "<br/>") + "</div>\n<div class=\"clear\"></div>\n</div>");
	}

	static Reply homePage(String uid) {
		Reader r = reader(uid);
		if (r == null) {
			return status(404);
		}
		String[][] sections = {{"do", "在读"}, {"wish", "想读"}, {"collect", "读过"}};
		StringBuilder s = new StringBuilder("<div id=\"content\">\n<h1>" + esc(r.name) + "的读书主页</h1>\n");
		for (String[] section : sections) {
			List<Interest> list = interests(r.uid, section[0]);
			if (list.isEmpty()) {
				continue;
			}
			s.append("<div class=\"section\"><h2><a href=\"http://book.douban.com/people/").append(r.uid).append('/')
					.append(section[0]).append("\">").append(section[1]).append("</a> <span class=\"count\">(")
					.append(list.size()).append(")</span></h2>\n<ul>");
			for (Interest i : page(list, 0, 5)) {
				Book b = book(i.book);
				s.append("<li><a href=\"http://book.douban.com/subject/").append(b.id).append("/\" title=\"")
						.append(esc(b.title)).append("\"><img src=\"").append(bookImage(b)).append("\"/></a></li>");
			}
			s.append("</ul>\n</div>\n");
		}
		List<Review> written = reviewsBy(r.uid);
		if (!written.isEmpty()) {
			s.append("<div class=\"section\"><h2>").append(esc(r.name)).append("的书评 <span class=\"count\">(")
					.append(written.size()).append(")</span></h2>\n<ul>\n");
			for (Review review : page(written, 0, 5)) {
				Book b = book(review.book);
				s.append("<li class=\"review\"><a href=\"http://book.douban.com/subject/").append(b.id)
						.append("/\" title=\"").append(esc(b.title)).append("\"><img src=\"").append(bookImage(b))
						.append("\"/></a><h3>").append(esc(review.title))
						.append("</h3><a class=\"more\" href=\"http://book.douban.com/review/").append(review.id)
						.append("/\">全文</a><p>").append(esc(brief(review.content))).append("</p></li>\n");
			}
			s.append("</ul>\n</div>\n");
		}
		List<DouList> lists = douListsOf(r.uid);
		if (!lists.isEmpty()) {
			s.append("<div class=\"section\"><h2>").append(esc(r.name)).append("的图书豆列 <span class=\"count\">(")
					.append(lists.size()).append(")</span></h2>\n<ul>");
			for (DouList d : page(lists, 0, 5)) {
				s.append("<li class=\"doulist\"><a href=\"http://book.douban.com/doulist/").append(d.id).append("/\">")
						.append(esc(d.title)).append("</a> <span class=\"rec\">").append(d.recommend)
						.append("</span>人推荐</li>");
			}
			s.append("</ul>\n</div>\n");
		}
		return html(r.name + "的读书主页", s.append("</div>"));
	}

	static Reply readerBooksPage(String uid, String status, int start) {
		Reader r = reader(uid);
		if (r == null) {
			return status(404);
		}
		String title = r.name + (status.equals("do") ? "在读" : status.equals("wish") ? "想读" : "读过") + "的书";
		List<Interest> list = interests(r.uid, status);
		StringBuilder s = new StringBuilder("<div id=\"content\">\n<h1>" + esc(title) + " <span class=\"total\">(共"
				+ list.size() + "本)</span></h1>\n<ul class=\"interest-list\">\n");
		for (Interest i : page(list, start, HtmlPageSize)) {
			Book b = book(i.book);
			s.append("<li class=\"subject-item\"><img src=\"").append(bookImage(b))
					.append("\"/><a href=\"http://book.douban.com/subject/").append(b.id).append("/\">")
					.append(esc(b.title)).append("</a><div class=\"pub\">").append(esc(misc(b)))
					.append("</div><span class=\"rating\">").append(i.rating > 0 ? i.rating : "")
					.append("</span><span class=\"date\">").append(i.date).append("</span><p class=\"comment\">")
					.append(esc(i.comment)).append("</p></li>\n");
		}
		return html(title, s.append("</ul>\n</div>\n<div class=\"aside\"></div>"));
	}

	static Reply readerReviewsPage(String uid, int start) {
		Reader r = reader(uid);
		if (r == null) {
			return status(404);
		}
		List<Review> written = reviewsBy(r.uid);
		StringBuilder s = new StringBuilder("<div class=\"user-profile-nav\"></div>\n<div id=\"content\">\n<h1>"
				+ esc(r.name) + "的书评 <span class=\"total\">(共" + written.size() + "篇)</span></h1>\n<ul>\n");
		for (Review review : page(written, start, HtmlPageSize)) {
			Book b = book(review.book);
			s.append("<li class=\"review-item\"><img src=\"").append(bookImage(b)).append("\"/><h3>")
					.append(esc(review.title)).append("</h3><a class=\"more\" href=\"http://book.douban.com/review/")
					.append(review.id).append("/\">全文</a><a class=\"book\" href=\"http://book.douban.com/subject/")
					.append(b.id).append("/\">").append(esc(b.title)).append("</a><span class=\"rating\">")
					.append(review.rating > 0 ? review.rating : "").append("</span><p>")
					.append(esc(brief(review.content))).append("</p></li>\n");
		}
		return html(r.name + "的书评", s.append("</ul>\n</div>\n<div class=\"aside\"></div>"));
	}

	static Reply readerDouListsPage(String uid, int start) {
		Reader r = reader(uid);
		if (r == null) {
			return status(404);
		}
		List<DouList> lists = douListsOf(r.uid);
		StringBuilder s = new StringBuilder("<div id=\"content\">\n<div class=\"article\">\n<h1>" + esc(r.name)
				+ "的图书豆列 <span class=\"total\">(共" + lists.size() + "个)</span></h1>\n<table>\n");
		for (DouList d : page(lists, start, HtmlPageSize)) {
			s.append("<tr class=\"doulist-item\"><td><a href=\"http://book.douban.com/doulist/").append(d.id)
					.append("/\">").append(esc(d.title)).append("</a></td><td class=\"count\">").append(d.books.size())
					.append("</td><td class=\"updated\">").append(d.date).append("</td><td class=\"rec\">")
					.append(d.recommend).append("</td></tr>\n");
		}
		return html(r.name + "的图书豆列", s.append("</table>\n</div>\n</div>"));
	}

	static Reply douListPage(String id, int start) {
		DouList d = douList(id);
		if (d == null) {
			return status(404);
		}
		Reader owner = reader(d.uid);
		StringBuilder s = new StringBuilder("<div id=\"content\">\n<h1>" + esc(d.title) + "</h1>\n<div class=\"owner\">来自："
				+ "<a href=\"http://book.douban.com/people/" + owner.uid + "/\">" + esc(owner.name) + "</a></div>\n"
				+ "<div class=\"intro\">" + esc(d.intro) + "</div>\n<span class=\"total\">(共" + d.books.size()
				+ "本)</span>\n<ul>\n");
		for (String[] item : page(d.books, start, HtmlPageSize)) {
			Book b = book(item[0]);
			s.append("<li class=\"doulist-book\"><a href=\"http://book.douban.com/subject/").append(b.id)
					.append("/\"><img src=\"").append(bookImage(b)).append("\"/></a><span class=\"rating\">")
					.append(b.rating).append("</span><h3>").append(esc(b.title)).append("</h3><div class=\"pub\">")
					.append(esc(misc(b))).append("</div><blockquote>").append(esc(item[1]))
					.append("</blockquote><span class=\"added\">").append(d.date).append("</span></li>\n");
		}
		return html(d.title, s.append("</ul>\n</div>\n<div class=\"aside\"></div>"));
	}

	// ---------------------------------------------------------------- img3.douban.com

	/** Whether the site has the picture: a book's cover (s<id>.jpg) or a reader's avatar (u<id>.jpg). */
	static boolean pictured(String file) {
		String id = file.replaceFirst("^[su](\\d+)\\.jpg$", "$1");
		return !id.equals(file) && (file.startsWith("s") ? book(id) != null : reader(id) != null);
	}

	/** One solid placeholder a picture: a cover, a large cover (lpic) or an avatar (icon). */
	static Reply image(String kind, String file) throws IOException {
		int w = kind.equals("lpic") ? 300 : kind.equals("icon") ? 48 : 60;
		int h = kind.equals("lpic") ? 400 : kind.equals("icon") ? 48 : 80;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Every picture is a PNG of one plain colour sent as image/png, even for a path ending in
		// .jpg; the real image host returns the actual cover or avatar as a JPEG.
		int rgb = 0x404040 | (file.hashCode() & 0xbfbfbf);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return new Reply(200, "image/png", png.toByteArray());
	}

	// ---------------------------------------------------------------- www.douban.com OAuth 2

	/** The sign-in page approves at once, as the data's sign-in reader. */
	static Reply authorize(Map<String, String> q) {
		String redirect = q.get("redirect_uri");
		// Only redirect_uri and response_type are checked here. client_id and scope are ignored,
		// and a state parameter is not sent back on the redirect, whereas a standard OAuth 2
		// server returns state unchanged with the code and refuses unknown client ids.
		if (redirect == null || !"code".equals(q.get("response_type"))) {
			return status(400);
		}
		String code = secret();
		codes.put(code, signInUid);
		Reply reply = status(302);
		reply.location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
		return reply;
	}

	static Reply token(Map<String, String> q) {
		// Only the authorization_code grant is accepted, and client_id, client_secret and
		// redirect_uri go unchecked. The refresh token handed out below is never stored, so a
		// refresh_token grant gets 400 here, while an OAuth 2 service issues a new access token
		// for it.
		String uid = "authorization_code".equals(q.get("grant_type")) ? codes.remove(q.getOrDefault("code", "")) : null;
		if (uid == null) {
			return json(400, "{\"code\":113,\"msg\":\"invalid_authorization_code\"}");
		}
		String token = secret();
		tokens.put(token, uid);
		// expires_in is always 604800, but nothing ever removes an entry from tokens, so an access
		// token keeps working until the server stops; on the real service it stops working once
		// that time has passed.
		return json(200, "{\"access_token\":\"" + token + "\",\"douban_user_id\":\"" + reader(uid).id
				+ "\",\"expires_in\":604800,\"refresh_token\":\"" + secret() + "\"}");
	}

	static String secret() {
		return String.format("%032x", new java.math.BigInteger(128, random));
	}

	// ---------------------------------------------------------------- api.douban.com/v2

	static Reply api(String method, String[] p, Map<String, String> q, String authorization) {
		int n = p.length;
		if (n == 3 && p[1].equals("user") && method.equals("GET")) {
			Reader r = reader(p[2]);
			return r == null ? json(404, "{\"code\":1000,\"msg\":\"user_not_found\"}") : json(200, userJson(r));
		}
		String uid = authorization != null && authorization.startsWith("Bearer ")
				? tokens.get(authorization.substring("Bearer ".length())) : null;
		if (uid == null) {
			return status(ExpiredToken);
		}
		if (n == 3 && p[1].equals("book") && p[2].equals("reviews") && method.equals("POST")) {
			if (book(q.getOrDefault("book", "")) == null || q.getOrDefault("title", "").isEmpty()) {
				return status(400);
			}
			Review r = new Review();
			r.id = String.valueOf(nextReviewId++);
			r.book = book(q.get("book")).id;
			r.uid = uid;
			r.date = LocalDate.now().toString();
			writeReview(r, q);
			reviews.add(0, r);
			return json(201, "{\"id\":\"" + r.id + "\"}");
		}
		if (n == 4 && p[1].equals("book") && p[2].equals("review")) {
			Review r = review(p[3]);
			if (r == null) {
				return status(404);
			}
			if (!r.uid.equals(uid)) {
				return status(403);
			}
			if (method.equals("PUT")) {
				writeReview(r, q);
				return json(202, "{\"id\":\"" + r.id + "\"}");
			}
			if (method.equals("DELETE")) {
				reviews.remove(r);
				return json(200, "{}");
			}
		}
		if (n == 4 && p[1].equals("book") && p[3].equals("collection")) {
			Book b = book(p[2]);
			String status = q.get("status");
			status = "reading".equals(status) ? "do" : "read".equals(status) ? "collect" : "wish".equals(status) ? "wish" : null;
			if (b == null || status == null) {
				return status(b == null ? 404 : 400);
			}
			Interest i = interest(uid, b.id);
			if (method.equals("POST")) {
				if (i != null) {
					return status(409);
				}
				i = new Interest();
				i.uid = uid;
				i.book = b.id;
				interests.add(i);
			} else if (!method.equals("PUT") || i == null) {
				return status(method.equals("PUT") ? 404 : 405);
			}
			i.status = status;
			i.rating = number(q, "rating", 0);
			i.comment = q.getOrDefault("comment", "");
			i.date = LocalDate.now().toString();
			return json(method.equals("POST") ? 201 : 202, "{\"status\":\"" + q.get("status") + "\"}");
		}
		return status(404);
	}

	static void writeReview(Review r, Map<String, String> q) {
		r.title = q.getOrDefault("title", "");
		r.content = q.getOrDefault("content", "");
		r.rating = number(q, "rating", 0);
	}

	static String userJson(Reader r) {
		return "{\"id\":\"" + r.id + "\",\"uid\":\"" + r.uid + "\",\"name\":" + quote(r.name) + ",\"signature\":"
				+ quote(r.signature) + ",\"desc\":" + quote(r.desc) + ",\"loc_name\":" + quote(r.location)
				+ ",\"avatar\":\"" + avatar(r) + "\"}";
	}

	// ---------------------------------------------------------------- text

	static String brief(String text) {
		return text.length() > 60 ? text.substring(0, 60) + "…" : text;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	// ---------------------------------------------------------------- TLS

	static void makeKey() throws IOException, InterruptedException {
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		StringBuilder san = new StringBuilder("SAN=");
		for (String host : Hosts.split(",")) {
			san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
		}
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=douban.com", "-ext", san.toString(), "-storetype", "PKCS12",
				"-keystore", Store, "-storepass", StorePassword, "-keypass", StorePassword).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
	}

	static SSLContext sslContext() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(Store)) {
			store.load(in, StorePassword.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, StorePassword.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}
