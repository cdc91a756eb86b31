package com.norsafen.DoubanBooks.api;

import android.content.Context;

import com.norsafen.DoubanBooks.Pref;
import com.norsafen.DoubanBooks.ShubanApplication;
import com.norsafen.DoubanBooks.data.ReaderEntry;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2Service {
	/**
	 * Preference keys for the token pair; SaveAccessToken, ReadAccessToken, HasAccessToken and
	 * ClearAccessToken all use exactly these two.
	 */
	private static final String pref_key_access_token = "access_token";
	private static final String pref_key_douban_user_id = "douban_user_id";
	
	/**
	 * Both fields are always filled together, either from the token endpoint's JSON or from the
	 * two stored preferences.
	 */
	public static class AccessToken {
		public String access_token;
		public String douban_user_id;
	}

	// 使用auth2
	private static final String API_KEY = "YOUR_API_KEY";
	private static final String API_SECRET = "YOUR_API_SECRET";
	/**
	 * Sent both in the authorization URL and in the token exchange, so the two values must stay
	 * identical.
	 */
	private static final String AUTH_REDIRECT_URI = "shuban://auth";

	/**
	 * response_type=code makes the redirect carry an authorization code, which is then passed to
	 * GetAccessToken; parameter values are inserted without URL encoding.
	 */
	public static String GetAuthorizationPageUrl() {
		return "https://www.douban.com/service/auth2/auth?"
				+ String.format("client_id=%s&", API_KEY)
				+ String.format("redirect_uri=%s&", AUTH_REDIRECT_URI)
				+ "response_type=code&"
				+ "scope=book_basic_r,book_basic_w,douban_basic_common";
	}

	/**
	 * One blocking POST with a UTF-8 form body; the HTTP status is not inspected, so an error
	 * reply without the expected keys ends as a JSONException from getAccessToken.
	 */
	public static AccessToken GetAccessToken(String authorizationCode) throws IOException, JSONException {
		HttpPost request = new HttpPost("https://www.douban.com/service/auth2/token");
		request.setEntity(new UrlEncodedFormEntity(getAccessTokenParameters(authorizationCode), HTTP.UTF_8));
		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(request);
		return getAccessToken(response);
	}

	private static List<NameValuePair> getAccessTokenParameters(String authorizationCode) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", API_KEY));
		params.add(new BasicNameValuePair("client_secret", API_SECRET));
		params.add(new BasicNameValuePair("redirect_uri", AUTH_REDIRECT_URI));
		params.add(new BasicNameValuePair("grant_type", "authorization_code"));
		params.add(new BasicNameValuePair("code", authorizationCode));
		return params;
	}

	/**
	 * getString throws if either key is missing, so a token is only returned when both
	 * access_token and douban_user_id are in the reply.
	 */
	private static AccessToken getAccessToken(HttpResponse response) throws JSONException,
			IllegalStateException, IOException {
		JSONObject jo = new JSONObject(getResponseContents(response));
		AccessToken token = new AccessToken();
		token.access_token = jo.getString("access_token");
		token.douban_user_id = jo.getString("douban_user_id");
		return token;
	}

	private static String getResponseContents(HttpResponse response) throws IllegalStateException,
			IOException {
		InputStream is = response.getEntity().getContent();
		// Collect raw bytes first so multi-byte characters are not split between reads
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Reads in 1024-byte chunks until read returns -1 at end of stream, appending only the
		// count actually read.
		byte[] data = new byte[1024];
		while (true) {
			int count = is.read(data);
			if (count == -1)
				break;
			buffer.write(data, 0, count);
		}
		is.close();
		
		// Decoding once over the whole byte array keeps UTF-8 sequences intact.
		return new String(buffer.toByteArray(), HTTP.UTF_8);
	}

	public static void ClearAccessToken(Context context) {
		Pref.Remove(context, pref_key_access_token, pref_key_douban_user_id);
	}

	public static void SaveAccessToken(Context context, AccessToken accessToken) {
		Pref.PutString(context, pref_key_access_token, accessToken.access_token);
		Pref.PutString(context, pref_key_douban_user_id, accessToken.douban_user_id);
	}

	/**
	 * Returns null unless both values are stored, so a half-saved pair counts as no token.
	 */
	public static AccessToken ReadAccessToken(Context context) {
		String access_token = Pref.GetString(context, pref_key_access_token, null);
		String douban_user_id = Pref.GetString(context, pref_key_douban_user_id, null);
		
		AccessToken result = null;
		if (access_token != null && douban_user_id != null) {
			result = new AccessToken();
			result.access_token = access_token;
			result.douban_user_id = douban_user_id;
		}
		
		return result;
	}
	
	/**
	 * Same two-key check as ReadAccessToken, without building the object.
	 */
	public static boolean HasAccessToken(Context context) {
		String access_token = Pref.GetString(context, pref_key_access_token, null);
		String douban_user_id = Pref.GetString(context, pref_key_douban_user_id, null);
		
		return access_token != null && douban_user_id != null;
	}
	
	/**
	 * In-memory token read by every write call below. Nothing in this class assigns it, so callers
	 * must set it before those calls. While it is null they notify expiry and return false without
	 * sending anything.
	 */
	public static AccessToken DoubanAccessToken;
	
	/**
	 * Any failure, network, HTTP or parsing, is caught and turned into a null result; the id is
	 * appended to the path unencoded.
	 */
	public static ReaderEntry GetUser(String id) {
		ReaderEntry result = null;
		try {
			result = ReaderEntry.FromJson(GetPageContents("https://api.douban.com/v2/user/" + id));
		}
		catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Unauthenticated GET that returns the whole body as UTF-8, using the same chunked read as
	 * getResponseContents.
	 */
	public static String GetPageContents(String urlString) throws IOException {
		URL url = new URL(urlString);
		URLConnection connection = url.openConnection();
		InputStream is = new BufferedInputStream(connection.getInputStream());
		
		// Collect raw bytes first so multi-byte characters are not split between reads
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        while (true)
        {
            int count = is.read(data);
            if (count == -1)
                break;
            buffer.write(data, 0, count);
        }
        is.close();
        
        return new String(buffer.toByteArray(), HTTP.UTF_8);
	}

	/**
	 * Returns true only on 201 Created; every other status, including 106 after the expiry
	 * notification, yields false.
	 */
	public static boolean NewBookReview(String bookID, String reviewTitle, String reviewContents, int rating) throws IOException {
		boolean result = false;
		
		if (DoubanAccessToken==null) {
			ShubanApplication.MainContext.NotifyAccessTokenExpired();
		}
		else {
			URL url = new URL("https://api.douban.com/v2/book/reviews");
			HttpsURLConnection conn =(HttpsURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.addRequestProperty("Authorization", "Bearer " + DoubanAccessToken.access_token);
			conn.setDoOutput(true);
			DataOutputStream dataout=new DataOutputStream(conn.getOutputStream());
			// writeBytes keeps only the low byte of each char, which loses nothing here because
			// URLEncoder output is ASCII.
			dataout.writeBytes(getNewBookReviewEntity(bookID, reviewTitle, reviewContents, rating));
			
			// getResponseCode sends the request and blocks until the status line arrives.
			int responseCode = conn.getResponseCode();
			//返回106表示需要重新登录
			if (responseCode==106) {
				ShubanApplication.MainContext.NotifyAccessTokenExpired();
			}
			if (responseCode==HttpURLConnection.HTTP_CREATED) {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Example: book "123", title "a b", content "x", rating 5 gives
	 * "book=123&title=a+b&content=x&rating=5".
	 */
	private static String getNewBookReviewEntity(String bookID, String reviewTitle, String reviewContents, int rating) throws UnsupportedEncodingException {
		String result = "";
		result += "book=" + URLEncoder.encode(bookID, "UTF-8");
		result += "&title=" + URLEncoder.encode(reviewTitle, "UTF-8");
		result += "&content=" + URLEncoder.encode(reviewContents, "UTF-8");
		result += "&rating=" + rating;
		
		return result;
	}

	/**
	 * Same flow as NewBookReview, but the review id goes into the URL path and success requires
	 * 202 Accepted.
	 */
	public static boolean UpdateBookReview(String reviewID, String reviewTitle, String reviewContents, int rating) throws IOException {
		boolean result = false;
		
		if (DoubanAccessToken==null) {
			ShubanApplication.MainContext.NotifyAccessTokenExpired();
		}
		else {
			URL url = new URL("https://api.douban.com/v2/book/review/" + reviewID);
			HttpsURLConnection conn =(HttpsURLConnection)url.openConnection();
			conn.setRequestMethod("PUT");
			conn.addRequestProperty("Authorization", "Bearer " + DoubanAccessToken.access_token);
			conn.setDoOutput(true);
			DataOutputStream dataout=new DataOutputStream(conn.getOutputStream());
			dataout.writeBytes(getUpdateBookReviewEntity(reviewTitle, reviewContents, rating));
			
			int responseCode = conn.getResponseCode();
			//返回106表示需要重新登录
			if (responseCode==106) {
				ShubanApplication.MainContext.NotifyAccessTokenExpired();
			}
			if (responseCode==HttpURLConnection.HTTP_ACCEPTED) {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * No book field here; the review is identified only by the URL.
	 */
	private static String getUpdateBookReviewEntity(String reviewTitle, String reviewContents, int rating) throws UnsupportedEncodingException {
		String result = "";
		result += "title=" + URLEncoder.encode(reviewTitle, "UTF-8");
		result += "&content=" + URLEncoder.encode(reviewContents, "UTF-8");
		result += "&rating=" + rating;
		
		return result;
	}

	/**
	 * Sends no body; success requires 200 OK.
	 */
	public static boolean DeleteBookReview(String reviewID) throws IOException {
		boolean result = false;
		
		if (DoubanAccessToken==null) {
			ShubanApplication.MainContext.NotifyAccessTokenExpired();
		}
		else {
			URL url = new URL("https://api.douban.com/v2/book/review/" + reviewID);
			HttpsURLConnection conn =(HttpsURLConnection)url.openConnection();
			conn.setRequestMethod("DELETE");
			conn.addRequestProperty("Authorization", "Bearer " + DoubanAccessToken.access_token);
			
			int responseCode = conn.getResponseCode();
			//返回106表示需要重新登录
			if (responseCode==106) {
				ShubanApplication.MainContext.NotifyAccessTokenExpired();
			}
			if (responseCode==HttpURLConnection.HTTP_OK) {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Tries POST first. A 106 notifies expiry and skips the retry; 201 succeeds; any other status
	 * triggers a PUT that succeeds only on 202.
	 */
	public static boolean UpdateBookCollection(String bookID, String status, String comment, int rating) throws IOException {
		boolean result = false;
		
		if (DoubanAccessToken==null) {
			ShubanApplication.MainContext.NotifyAccessTokenExpired();
		}
		else {
			int responseCode;
			responseCode = requestBookCollection(bookID, status, comment, rating, DoubanAccessToken.access_token, "POST");
			//返回106表示需要重新登录
			if (responseCode==106) {
				ShubanApplication.MainContext.NotifyAccessTokenExpired();
			}
			else if (responseCode==HttpURLConnection.HTTP_CREATED) {
				result = true;
			}
			else {//如果POST返回201一直没有通过，就改用PUT更新一下
				responseCode = requestBookCollection(bookID, status, comment, rating, DoubanAccessToken.access_token, "PUT");
				//返回106表示需要重新登录
				if (responseCode==106) {
					ShubanApplication.MainContext.NotifyAccessTokenExpired();
				}
				if (responseCode==HttpURLConnection.HTTP_ACCEPTED) {
					result = true;
				}
			}
		}
		
		return result;
	}

	/**
	 * Shared by both collection attempts and returns only the status code, leaving its
	 * interpretation to UpdateBookCollection.
	 */
	private static int requestBookCollection(String bookID, String status, String comment, int rating, String access_token, final String method) throws IOException {
		URL url = new URL("https://api.douban.com/v2/book/" + bookID + "/collection");
		HttpsURLConnection conn =(HttpsURLConnection)url.openConnection();
		conn.setRequestMethod(method);
		conn.addRequestProperty("Authorization", "Bearer " + access_token);
		conn.setDoOutput(true);
		DataOutputStream dataout=new DataOutputStream(conn.getOutputStream());
		dataout.writeBytes(getNewBookCollectionEntity(status, comment, rating));
		
		return conn.getResponseCode();
	}

	/**
	 * Example: status "read", empty comment, rating 0 gives "status=read&comment=&rating=0".
	 */
	private static String getNewBookCollectionEntity(String status, String comment, int rating) throws UnsupportedEncodingException {
		String result = "";
		result += "status=" + URLEncoder.encode(status, "UTF-8");
		result += "&comment=" + URLEncoder.encode(comment, "UTF-8");
		result += "&rating=" + rating;
		
		return result;
	}
}
