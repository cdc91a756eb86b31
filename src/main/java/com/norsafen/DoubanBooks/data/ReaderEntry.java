/*
 * Holds one reader's profile and builds it from one of three sources: a JSON object, a map of
 * parsed element paths, or a network lookup by reader id. The lookup's response is parsed with a
 * bundled raw config. The image helpers match those of BookEntry: a missing or placeholder avatar
 * URL gets the bundled bitmap, and any other URL is downloaded.
 */
package com.norsafen.DoubanBooks.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norsafen.DoubanBooks.R;
import com.norsafen.DoubanBooks.ShubanApplication;
import com.norsafen.DoubanBooks.api.Query;
import com.norsafen.DoubanBooks.common.misc;
import com.norsafen.DoubanBooks.parser.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderEntry {
	
	public String mUID;
	public String mTitle;
	public String mSignature;
	public String mIntroduction;
	public String mLocation;
	public String mImageUrl;
	public Bitmap mImage;
	
	/**
	 * A missing uid throws JSONException. Every other field is left null when its key is absent.
	 */
	public static ReaderEntry FromJson(String json) throws JSONException {
		JSONObject js = new JSONObject(json);
		ReaderEntry reader = new ReaderEntry();
		reader.mUID = js.getString("uid");
		reader.mTitle = js.optString("name", null);
		reader.mSignature = js.optString("signature", null);
		reader.mIntroduction = js.optString("desc", null);
		reader.mLocation = js.optString("loc_name", null);
		reader.mImageUrl = js.optString("avatar", null);
		return reader;
	}
	
	/**
	 * Signature, location and introduction are read under the keys the reader feed uses, with the
	 * introduction coming from "content".
	 */
	public static ReaderEntry GetInstance(HashMap<String, String> info) {
		ReaderEntry reader = new ReaderEntry();
		reader.mUID = info.get("uid");
		reader.mTitle = info.get("title");
		reader.mSignature = info.get("signature");
		reader.mIntroduction = info.get("content");
		reader.mLocation = info.get("location");
		reader.mImageUrl = info.get("link ?rel=icon href");
		return reader;
	}
	
    /**
     * Builds the query URL for the id, parses the response with the readers config, and maps the
     * first "entry" element. It returns null on IOException. A missing or empty entry list makes
     * the get calls throw instead.
     */
    @SuppressWarnings("unchecked")
    public static ReaderEntry GetInstance(String szReaderID) {
    	InputStream conf = ShubanApplication.MainContext.getResources()
    	.openRawResource(R.raw.readers);
		String szUrl = Query.GetReaderQuery(szReaderID);
		
		try {
			ArrayList<?> readerInfo = (ArrayList<?>) XmlParser.ParseXml(szUrl, conf).get("entry");
			return GetInstance((HashMap<String, String>) readerInfo.get(0));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
    }
	
	/**
	 * Decoded from the bundled resource on first request and reused after that.
	 */
	private static Bitmap DefaultReaderImage = null;
	private static String ReaderDefaultImageUrl = "http://img3.douban.com/icon/user_normal.jpg";
	public static Bitmap GetDefaultReaderImage() {
		if (DefaultReaderImage == null) {
			DefaultReaderImage = BitmapFactory.decodeResource(ShubanApplication.MainContext.getResources(), R.drawable.default_reader);
		}
		return DefaultReaderImage;
	}
	
	/**
	 * A null URL and the site's default avatar URL both count as having no image.
	 */
	public static boolean HasNoImage(String szUrl) {
		return szUrl == null || ReaderDefaultImageUrl.equals(szUrl);
	}
	
	public static Bitmap GetImage(String szUrl) {
		if (HasNoImage(szUrl)) {
			return GetDefaultReaderImage();
		} else {
			return misc.ReadImage(szUrl);
		}
	}

}
