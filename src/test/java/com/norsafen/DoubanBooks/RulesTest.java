/*
 * Checks the lower-level rules that screens rely on. It covers how out-of-range settings fall
 * back, how HtmlTagsParser walks a tag conf over HTML, and how XmlParser picks values by element,
 * attribute condition and repetition and how BookEntry reads them. It also checks that two
 * HtmlParser reads run at once keep their texts apart, and that repeated image reads do not pile
 * up open file descriptors. Each input is built from strings in the test, or from temp files, so
 * every expected value can be traced from what is shown.
 */
package com.norsafen.DoubanBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norsafen.DoubanBooks.common.misc;
import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.data.GlobalPreference;
import com.norsafen.DoubanBooks.parser.HtmlParser;
import com.norsafen.DoubanBooks.parser.HtmlTagsParser;
import com.norsafen.DoubanBooks.parser.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** The parse and setting rules that the jobs rest on. */
public class RulesTest extends AppTest {
	private static InputStream utf8(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void settingsOutOfRangeFallBack() {
		// Zero items per page falls back to 1, and a reviews sort value that the app does not
		// accept falls back to Natural.
		setting("items_num_per_page", "0");
		setting("reviews_sort_criteria", "Votes");
		start();
		assertEquals(1, GlobalPreference.GetInstance().mItemsNumPerPage);
		assertEquals(GlobalPreference.SortCriteria.Natural, GlobalPreference.GetInstance().mReviewsSortCriteria);
	}

	@Test
	public void htmlConfsKeepPositionsAndLimits() {
		String html = "<b>2</b><li><i>a</i><u>x</u></li><li><u>y</u></li><li><i>c</i><u>z</u></li>";
		// In a conf, # starts a comment, an "open, close" line names a value's tags, a bare "<li>"
		// repeats the tab-indented lines under it for each item, and * marks a value as optional.
		String conf = "# total, then an optional i and a u for each item\n<b>, </b>\n<li>\n\t*<i>, </i>\n\t<u>, </u>\n";
		// The second li has no <i>, so its optional slot holds null and y keeps its position: 2,
		// then a and x, then null and y, then c and z.
		assertEquals(Arrays.asList("2", "a", "x", null, "y", "c", "z"),
				HtmlTagsParser.ParseHtmlTags(html, 0, HtmlTagsParser.ReadConfStructure(utf8(conf))));
		// The extra argument 2 limits the items, so only the first two li are read.
		assertEquals(Arrays.asList("2", "a", "x", null, "y"),
				HtmlTagsParser.ParseHtmlTags(html, 0, HtmlTagsParser.ReadConfStructure(utf8(conf)), 2));
		// A start tag that is absent from the text gives null, not an empty list.
		assertNull(HtmlTagsParser.ParseHtmlTags(html, "<nav>", "</nav>", utf8(conf)));
	}

	@Test
	public void htmlConfsEndAtTheTextsEndOrAMissingTag() {
		// A tag with no closing tag takes the rest of the text.
		assertEquals(Arrays.asList("1", "rest"), HtmlTagsParser.ParseHtmlTags("<b>1</b><p>rest", 0,
				HtmlTagsParser.ReadConfStructure(utf8("<b>, </b>\n<p>\n"))));
		// A required tag that is missing ends the list there, keeping the values found before it.
		assertEquals(Arrays.asList("1"), HtmlTagsParser.ParseHtmlTags("<b>1</b>", 0,
				HtmlTagsParser.ReadConfStructure(utf8("<b>, </b>\n<em>, </em>\n"))));
		// The second li lacks its required <u>, so the list ends after c.
		assertEquals(Arrays.asList("2", "a", "x", "c"), HtmlTagsParser.ParseHtmlTags("<b>2</b><li><i>a</i><u>x</u></li><li><i>c</i></li>", 0,
				HtmlTagsParser.ReadConfStructure(utf8("<b>, </b>\n<li>\n\t<i>, </i>\n\t<u>, </u>\n"))));
	}

	@Test
	public void xmlRulesMatchConditionsAndJoinRepeats() throws Exception {
		String xml = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:db='http://www.douban.com/xmlns/'>"
				+ "<id>http://api.douban.com/book/subject/42</id><link rel='self' href='s'/><link rel='image' href='i'/>"
				+ "<db:attribute name='author'>A</db:attribute><db:attribute name='author'>B</db:attribute>"
				+ "<db:tag name='x' count='3'/><db:tag name='y' count='1'/><other><title>no</title></other></entry>";
		// "@entry" names the element read as an entry, "link ?rel=image href" takes the href of
		// the link whose rel is image, and a rule naming several attributes, such as "tag name
		// count", yields each of them in turn.
		String conf = "@entry\nid\nlink ?rel=image href\nattribute ?name=author\ntag name count\ntitle\n";
		HashMap<String, String> entry = XmlParser.ParseXml(utf8(xml), utf8(conf)).get("entry").get(0);
		assertEquals("i", entry.get("link ?rel=image href"));
		// Repeated matches are joined with " / ", so two authors give "A / B" and two tags give "x
		// / 3 / y / 1".
		assertEquals("A / B", entry.get("attribute ?name=author"));
		assertEquals("x / 3 / y / 1", entry.get("tag name count"));
		// The title sits inside <other> rather than directly under entry, so it is not matched.
		assertNull(entry.get("title"));

		BookEntry book = new BookEntry();
		BookEntry.GetInstance_Detail(entry, book);
		// The id is taken from the last segment of the id URL, giving 42; the joined authors split
		// back into a list, and each tag name maps to its count.
		assertEquals("42", book.mID);
		assertEquals(Arrays.asList("A", "B"), book.mAuthors);
		assertEquals(Integer.valueOf(3), book.mTags.get("x"));
		// A fresh BookEntry starts at UnknownNumRaters, while an entry without gd:rating reads as
		// 0 raters.
		assertEquals(BookEntry.UnknownNumRaters, new BookEntry().mNumRaters);
		assertEquals(0, book.mNumRaters);

		// A title holding a child element makes the whole parse return null.
		assertNull(XmlParser.ParseXml(utf8("<entry><title><b>x</b></title></entry>"), utf8("@entry\ntitle\n")));
	}

	@Test
	public void pagesReadAtOnceKeepTheirOwnText() throws Exception {
		String[] texts = {"甲".repeat(30000), "乙".repeat(30000)};
		ExecutorService pool = Executors.newFixedThreadPool(2);
		// The barrier releases both reads at the same moment; each must then return exactly its
		// own body, with nothing from the other page.
		CyclicBarrier start = new CyclicBarrier(2);
		List<Future<String>> read = new ArrayList<Future<String>>();
		for (String text : texts) {
			File page = File.createTempFile("page", ".html");
			page.deleteOnExit();
			Files.writeString(page.toPath(), "<html><body>" + text + "</body></html>");
			read.add(pool.submit(() -> {
				start.await();
				return HtmlParser.GetHtmlContents(page.toURI().toString(), "<body>", "</body>");
			}));
		}
		for (int i = 0; i < 2; i++) {
			assertEquals(texts[i], read.get(i).get());
		}
		pool.shutdown();
	}

	@Test
	public void imagesLeaveNoConnectionOpen() {
		// One read comes before the count so that one-time setup is not mistaken for a leak;
		// /proc/self/fd lists this process's open descriptors on Linux.
		assertNotNull(misc.ReadImage("http://img3.douban.com/spic/s1001.jpg"));
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			assertNotNull(misc.ReadImage("http://img3.douban.com/spic/s1001.jpg"));
		}
		// Twenty more reads may raise the descriptor count by at most four.
		assertTrue(new File("/proc/self/fd").list().length - before < 5);
	}
}
