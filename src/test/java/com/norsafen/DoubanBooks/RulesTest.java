package com.norsafen.DoubanBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norsafen.DoubanBooks.data.BookEntry;
import com.norsafen.DoubanBooks.data.GlobalPreference;
import com.norsafen.DoubanBooks.parser.HtmlTagsParser;
import com.norsafen.DoubanBooks.parser.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** The parse and setting rules that the jobs rest on. */
public class RulesTest extends AppTest {
	private static InputStream utf8(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void settingsOutOfRangeFallBack() {
		setting("items_num_per_page", "0");
		setting("reviews_sort_criteria", "Votes");
		start();
		assertEquals(1, GlobalPreference.GetInstance().mItemsNumPerPage);
		assertEquals(GlobalPreference.SortCriteria.Natural, GlobalPreference.GetInstance().mReviewsSortCriteria);
	}

	@Test
	public void htmlConfsKeepPositionsAndLimits() {
		String html = "<b>2</b><li><i>a</i><u>x</u></li><li><u>y</u></li><li><i>c</i><u>z</u></li>";
		String conf = "# total, then an optional i and a u for each item\n<b>, </b>\n<li>\n\t*<i>, </i>\n\t<u>, </u>\n";
		assertEquals(Arrays.asList("2", "a", "x", null, "y", "c", "z"),
				HtmlTagsParser.ParseHtmlTags(html, 0, HtmlTagsParser.ReadConfStructure(utf8(conf))));
		assertEquals(Arrays.asList("2", "a", "x", null, "y"),
				HtmlTagsParser.ParseHtmlTags(html, 0, HtmlTagsParser.ReadConfStructure(utf8(conf)), 2));
		assertNull(HtmlTagsParser.ParseHtmlTags(html, "<nav>", "</nav>", utf8(conf)));
	}

	@Test
	public void xmlRulesMatchConditionsAndJoinRepeats() throws Exception {
		String xml = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:db='http://www.douban.com/xmlns/'>"
				+ "<id>http://api.douban.com/book/subject/42</id><link rel='self' href='s'/><link rel='image' href='i'/>"
				+ "<db:attribute name='author'>A</db:attribute><db:attribute name='author'>B</db:attribute>"
				+ "<db:tag name='x' count='3'/><db:tag name='y' count='1'/><other><title>no</title></other></entry>";
		String conf = "@entry\nid\nlink ?rel=image href\nattribute ?name=author\ntag name count\ntitle\n";
		HashMap<String, String> entry = XmlParser.ParseXml(utf8(xml), utf8(conf)).get("entry").get(0);
		assertEquals("i", entry.get("link ?rel=image href"));
		assertEquals("A / B", entry.get("attribute ?name=author"));
		assertEquals("x / 3 / y / 1", entry.get("tag name count"));
		assertNull(entry.get("title"));

		BookEntry book = new BookEntry();
		BookEntry.GetInstance_Detail(entry, book);
		assertEquals("42", book.mID);
		assertEquals(Arrays.asList("A", "B"), book.mAuthors);
		assertEquals(Integer.valueOf(3), book.mTags.get("x"));
		assertEquals(BookEntry.UnknownNumRaters, new BookEntry().mNumRaters);
		assertEquals(0, book.mNumRaters);

		assertNull(XmlParser.ParseXml(utf8("<entry><title><b>x</b></title></entry>"), utf8("@entry\ntitle\n")));
	}
}
