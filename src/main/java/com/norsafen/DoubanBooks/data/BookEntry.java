/*
 * Holds one book's fields and fills them from a flat map of parsed results, where each key names
 * an element path with an optional attribute filter. The search and detail fill methods set the
 * shared fields the same way, and the detail path also formats the summary, author intro, pages
 * and tags. GetDetail then builds a one-line description from whatever fields are present. Static
 * helpers choose between a bundled placeholder bitmap and a downloaded image, and turn read-state
 * codes into labels.
 */
package com.norsafen.DoubanBooks.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.norsafen.DoubanBooks.Misc;
import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.ShubanApplication;
import com.norsafen.DoubanBooks.common.StringWrapper;
import com.norsafen.DoubanBooks.common.misc;

import java.util.ArrayList;
import java.util.HashMap;

public class BookEntry {
	
	/**
	 * Sentinel for a rater count that was never set. getNumRatersDescription treats it the same as
	 * zero.
	 */
	public static int UnknownNumRaters = -1;
	
    /**
     * Read-state codes. MapReadState accepts only Reading, Wish and Read, so None has to be
     * handled before calling it.
     */
    public static final int None   = -1;
    public static final int Reading = 0;
    public static final int Wish    = 1;
    public static final int Read    = 2;
	
	public CharSequence mTitle;
	public String mSubtitle;
	public String mID;
	public String mIsbn;
	public String mImageUrl;
	public ArrayList<String> mAuthors;
	public String mSummary;
	public String mAuthorIntro;
	/**
	 * Free text used by GetDetail in two ways: as the preferred result, or as the fallback when
	 * the joined description comes out empty.
	 */
	public CharSequence mMisc;
	public HashMap<String, Integer> mTags;
	public CharSequence mReaderShortMsg;
	public float mAverageRating;
	public int   mNumRaters = UnknownNumRaters;   // -1 means unknown, distinguished from 0
	public int   mReaderRating = 0;
	public int   mMyRating = 0;
	public CharSequence mMyShortMsg;
	public int   mMyReadType = None;
	public Bitmap mImage;
	
	/**
	 * Price, pages and translator are set only by the fill methods and read only by GetDetail.
	 */
	private String mPrice;
	private String mPages;
	public String mPublisher;
	public String mPubDate;
	private String mTranslator;
	
	/**
	 * Fills an entry the caller already owns from one search result. The authors arrive as a
	 * single string with " / " between names and are split into a list. Subtitle, summary, author
	 * intro, pages and tags are left as they were.
	 */
	public static void GetInstance_Search(HashMap<String, String> info, BookEntry book) {
		book.mID = StringWrapper.GetUrlLastItem(info.get("id"));
		book.mTitle = info.get("title");
		String authorsPart = info.get("attribute ?name=author");
		book.mAuthors = StringWrapper.Split(authorsPart, " / ");
		book.mTranslator = info.get("attribute ?name=translator");
		book.mImageUrl = info.get("link ?rel=image href");
    	book.mPublisher = info.get("attribute ?name=publisher");
    	book.mPubDate = info.get("attribute ?name=pubdate");
    	book.mPrice = getPriceDescription(info.get("attribute ?name=price"));
    	book.mAverageRating = Misc.GetFloat(info.get("rating average"));
    	book.mNumRaters = Misc.GetInteger(info.get("rating numRaters"));
	}
	
	/**
	 * Adds a fixed suffix only when StringWrapper.IsPriceNum accepts the text, so a price that
	 * already carries its own unit is returned unchanged.
	 */
	private static String getPriceDescription(String price) {
		if (StringWrapper.IsPriceNum(price)) {
			return price + "元";
		} else {
			return price;
		}
	}
    
    /**
     * Covers every field that GetInstance_Search sets, plus subtitle, summary, author intro, pages
     * and tags. Each of these is overwritten with the value looked up for its key.
     */
    public static void GetInstance_Detail(HashMap<String, String> info, BookEntry book) {
    	book.mID = StringWrapper.GetUrlLastItem(info.get("id"));
    	book.mImageUrl = info.get("link ?rel=image href");
    	
    	book.mTitle = info.get("title");
    	book.mSubtitle = info.get("attribute ?name=subtitle");
    	book.mSummary = addParagraphStartSpaces(info.get("summary"));
    	book.mAuthorIntro = addParagraphStartSpaces(info.get("attribute ?name=author-intro"));
    	book.mPages = getPageDescription(info.get("attribute ?name=pages"));
    	book.mTags = decodeTagPair(info.get("tag name count"));
    	
    	book.mTranslator = info.get("attribute ?name=translator");
    	String authorsPart = info.get("attribute ?name=author");
		book.mAuthors = StringWrapper.Split(authorsPart, " / ");
    	book.mPublisher = info.get("attribute ?name=publisher");
    	book.mPubDate = info.get("attribute ?name=pubdate");
    	book.mPrice = getPriceDescription(info.get("attribute ?name=price"));
    	
    	book.mAverageRating = Misc.GetFloat(info.get("rating average"));
    	book.mNumRaters = Misc.GetInteger(info.get("rating numRaters"));
    }
	
	/**
	 * Returns null when the text has no contents. Otherwise each line has its leading ASCII and
	 * ideographic spaces removed and eight spaces put in front, and each keeps its newline.
	 * Example: "  ab\ncd" becomes "        ab\n        cd".
	 */
	private static String addParagraphStartSpaces(String sz) {
		if (!StringWrapper.HasContents(sz)) {
			return null;
		}
		
		String szResult = "";
		int i = 0;
		while (true) {
			final int nCharStart = i;
			// A result of -1 means only spaces remain, so the loop ends without adding an indent
			// at the end.
			i = StringWrapper.GetFirstNot(sz, nCharStart, " \u3000");
			if (i == -1) {
				break;
			} else {
				szResult += "        ";
			}
			final int pos = sz.indexOf('\n', i);
			if (pos == -1) {
				szResult += sz.substring(i);
				break;
			} else {
				szResult += sz.substring(i, pos + 1);
				i = pos + 1;
			}
		}
		return szResult;
	}
	
	/**
	 * Adds a fixed suffix only when the text is numeric. Any other text, including null, is passed
	 * through unchanged.
	 */
	private static String getPageDescription(String pageNum) {
		if (StringWrapper.IsNum(pageNum)) {
			return pageNum + "页";
		} else {
			return pageNum;
		}
	}
	
	/**
	 * Expects names and counts in turn, separated by " / ". For example, "novel / 12 / history /
	 * 5" gives {novel=12, history=5}. A null split or an odd item count returns null, a count that
	 * is not an integer throws NumberFormatException, and a repeated name keeps its last count.
	 */
	private static HashMap<String, Integer> decodeTagPair(String tags) {
		ArrayList<String> sVec = StringWrapper.Split(tags, " / ");
		if (sVec == null || sVec.size() % 2 != 0) {
			return null;
		}
		HashMap<String, Integer> tagHash = new HashMap<String, Integer>();
		int i = 0;
		while (i < sVec.size()) {
			tagHash.put(sVec.get(i), Integer.parseInt(sVec.get(i + 1)));
			i += 2;
		}
		
		return tagHash;
	}
	
	/**
	 * If preferMisc is set and mMisc has contents, mMisc is returned as is. Otherwise the fields
	 * that are present are joined with " / " in this order: authors, translator, publisher, date,
	 * price, pages. When addHtmlLink is set, each person's name becomes a search link.
	 */
	public CharSequence GetDetail(boolean preferMisc, boolean addHtmlLink) {
		if (preferMisc && StringWrapper.HasContents(mMisc)) {
			return mMisc;
		}
		ArrayList<String> sVec = new ArrayList<String>();
		if (addHtmlLink) {
			if (mAuthors != null && !mAuthors.isEmpty()) {
				for (String sz : mAuthors) {
					sVec.add(getLinkString(sz));
				}
			}
			if (StringWrapper.HasContents(mTranslator)) {
				sVec.add(getLinkString(mTranslator));
			}
		} else {
			if (mAuthors != null && !mAuthors.isEmpty()) {
				sVec.addAll(mAuthors);
			}
			if (StringWrapper.HasContents(mTranslator)) {
				sVec.add(mTranslator);
			}
		}

		if (StringWrapper.HasContents(mPublisher)) {
			sVec.add(mPublisher);
		}
		if (StringWrapper.HasContents(mPubDate)) {
			sVec.add(mPubDate);
		}
		if (StringWrapper.HasContents(mPrice)) {
			sVec.add(mPrice);
		}
		if (StringWrapper.HasContents(mPages)) {
			sVec.add(mPages);
		}
		
		// The text is parsed as markup only when at least one link was actually added. Otherwise
		// the plain joined string is returned.
		if (addHtmlLink && 
				((mAuthors != null && !mAuthors.isEmpty())
				|| StringWrapper.HasContents(mTranslator))) {
			return Html.fromHtml(StringWrapper.Join(sVec, " / "));
		} else {
			CharSequence szResult = StringWrapper.Join(sVec, " / ");
			if (!StringWrapper.HasContents(szResult) && StringWrapper.HasContents(mMisc)) {
				szResult = mMisc;
			}
			return szResult;
		}
	}
	
	/**
	 * Builds an anchor that points at the app's own search scheme, with the name as the query.
	 */
	private static String getLinkString(String sz) {
		// The name is encoded for the link's query and escaped for the markup.
		return String.format("<a href=\"shuban://search_books?q=%s\">%s</a>", Uri.encode(sz), TextUtils.htmlEncode(sz));
	}
	
	/**
	 * There are three bands. A count of 10 or more shows the number, 1 to 9 shows a fixed
	 * under-ten text, and 0 or the -1 sentinel shows the no-raters text.
	 */
	public String getNumRatersDescription() {
		if (mNumRaters >= 10) {
			return mNumRaters + "人评分";
		} else if (mNumRaters > 0) {
			return "少于10人评分";
		} else {
			return "目前无人评分";
		}
	}
	
	/**
	 * Keeps only the last path item of mImageUrl and puts it under a fixed large-image directory.
	 * An image ending in s123.jpg therefore maps to .../lpic/s123.jpg.
	 */
	public String GetLargeImageUrl() {
		String fileName = StringWrapper.GetUrlLastItem(mImageUrl);
		return "http://img3.douban.com/lpic/" + fileName;
	}
	
	/**
	 * Decoded on first request and reused after that. ShubanApplication.MainContext must already
	 * be set when it is first needed.
	 */
	private static Bitmap DefaultBookImage = null;
	private static String DefaultBookImageUrl = "http://img3.douban.com/pics/book-default-small.gif";
	public static Bitmap GetDefaultBookImage() {
		if (DefaultBookImage == null) {
			DefaultBookImage = BitmapFactory.decodeResource(ShubanApplication.MainContext.getResources(), R.drawable.default_book);
		}
		return DefaultBookImage;
	}
	
	/**
	 * A null URL and the site's placeholder URL both count as having no image, so no download is
	 * attempted for either.
	 */
	public static boolean HasNoImage(String szUrl) {
		return szUrl == null || DefaultBookImageUrl.equals(szUrl);
	}
	
	public static Bitmap GetImage(String szUrl) {
		if (HasNoImage(szUrl)) {
			return GetDefaultBookImage();
		} else {
			return misc.ReadImage(szUrl);
		}
	}
	
	/**
	 * Codes 0 to 2 map to their labels. None, or any other value, throws RuntimeException.
	 */
	public static String MapReadState(int nState) {
		switch (nState) {
		case Read:
			return "读过";
		case Reading:
			return "在读";
		case Wish:
			return "想读";
		}
		throw new RuntimeException("Read state error!");
	}
}
