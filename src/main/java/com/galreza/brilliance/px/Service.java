package com.galreza.brilliance.px;

import android.content.Context;

import com.galreza.brilliance.net.Session;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.http.HttpParameters;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.JavaType;

/**
 * Client of the photo service's API. The root comes from the system property brilliance.api, read
 * on every call. Pages are counted from 0 by the callers and sent counted from 1. Requests made for
 * a signed-in user are signed with OAuth 1.0a using the token and secret kept in User.
 */
public class Service {

	public static final Service instance = new Service();

	public static final String CONSUMER_KEY = "brilliance-key";
	public static final String CONSUMER_SECRET = "brilliance-secret";
	public static final String CALLBACK = "callback://login.example";

	/**
	 * The consumer of the current sign-in: it holds the request token between getAuthURL and
	 * parseToken, then the access token that getUser() uses.
	 */
	private CommonsHttpOAuthConsumer consumer;
	private CommonsHttpOAuthProvider provider;

	private Service() {
	}

	private static String getApi() {
		return System.getProperty("brilliance.api", "http://api.example/v1");
	}

	public StreamResponse getStream(String feature, int page, int rpp, int imageSize, String sort)
			throws IOException, OAuthException {
		return getStream(feature, null, null, page, rpp, imageSize, sort);
	}

	/**
	 * A feature's photos, limited to the only categories and without the exclude ones (category
	 * names, comma separated; null for none).
	 */
	public StreamResponse getStream(String feature, String only, String exclude, int page, int rpp,
			int imageSize, String sort) throws IOException, OAuthException {
		return get(StreamResponse.class, null, "/photos", "feature", feature, "only", only, "exclude",
				exclude, "page", page + 1, "rpp", rpp, "image_size", imageSize, "sort", sort);
	}

	/**
	 * A stream of the given user, such as user_favorites or user_friends.
	 */
	public StreamResponse getStream(String feature, int userId, int page, int rpp, int imageSize,
			String sort) throws IOException, OAuthException {
		return get(StreamResponse.class, null, "/photos", "feature", feature, "user_id", userId,
				"page", page + 1, "rpp", rpp, "image_size", imageSize, "sort", sort);
	}

	/**
	 * Popular photos of the category with the given name.
	 */
	public StreamResponse getCategory(String category, int page, int rpp, int imageSize, String sort)
			throws IOException, OAuthException {
		return getStream("popular", category, null, page, rpp, imageSize, sort);
	}

	public StreamResponse getUserStream(int userId, int page, int rpp, int imageSize, String sort)
			throws IOException, OAuthException {
		return getStream("user", userId, page, rpp, imageSize, sort);
	}

	public SearchResponse find(String term, int page, int rpp, int imageSize, String sort)
			throws IOException, OAuthException {
		return get(SearchResponse.class, null, "/photos/search", "term", term, "page", page + 1,
				"rpp", rpp, "image_size", imageSize, "sort", sort);
	}

	public SearchUsersResponse findUsers(String term, int page, int rpp)
			throws IOException, OAuthException {
		return get(SearchUsersResponse.class, null, "/users/search", "term", term, "page", page + 1,
				"rpp", rpp);
	}

	/**
	 * The user signed in by parseToken, login or fblogin, carrying its token and secret.
	 */
	public User getUser() throws IOException, OAuthException {
		JsonNode answer = get(JsonNode.class, consumer, "/users");
		User user = Session.getObjectMapper().treeToValue(answer.get("user"), User.class);
		user.setToken(consumer.getToken());
		user.setSecret(consumer.getTokenSecret());
		return user;
	}

	public User getUser(int id) throws IOException, OAuthException {
		JsonNode answer = get(JsonNode.class, null, "/users/show", "id", id);
		return Session.getObjectMapper().treeToValue(answer.get("user"), User.class);
	}

	/**
	 * Returns null when no user has that name.
	 */
	public User getUser(String username) throws IOException, OAuthException {
		try {
			JsonNode answer = get(JsonNode.class, null, "/users/show", "username", username);
			return Session.getObjectMapper().treeToValue(answer.get("user"), User.class);
		} catch (HttpResponseException e) {
			if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				return null;
			}
			throw e;
		}
	}

	public User getUser(Context context, String username) throws IOException, OAuthException {
		return getUser(username);
	}

	public FriendsResponse getUserFriends(int userId, int page, int rpp)
			throws IOException, OAuthException {
		return get(FriendsResponse.class, null, "/users/" + userId + "/friends", "page", page + 1,
				"rpp", rpp);
	}

	public FriendsResponse getUserFriends(Context context, int userId, int page, int rpp)
			throws IOException, OAuthException {
		return getUserFriends(userId, page, rpp);
	}

	/**
	 * The photo with its largest image; with comments 1 also the given page of its comments.
	 */
	public PhotoDetailsResponse getPhotoDetails(int photoId, int commentsPage, int comments)
			throws IOException, OAuthException {
		if (comments == 1) {
			return get(PhotoDetailsResponse.class, null, "/photos/" + photoId, "image_size", 4,
					"comments", 1, "comments_page", commentsPage + 1);
		}
		return get(PhotoDetailsResponse.class, null, "/photos/" + photoId, "image_size", 4);
	}

	public VoteResponse vote(User user, int photoId, int vote) throws IOException, OAuthException {
		HttpPost post = new HttpPost(getApi() + "/photos/" + photoId + "/vote");
		post.setEntity(form("vote", String.valueOf(vote)));
		VoteResponse r = new VoteResponse();
		r.setStatusLine(send(post, user));
		return r;
	}

	/**
	 * Adds the photo to the user's favorites, or removes it when add is false.
	 */
	public FavoriteResponse favorite(User user, int photoId, boolean add)
			throws IOException, OAuthException {
		String url = getApi() + "/photos/" + photoId + "/favorite";
		FavoriteResponse r = new FavoriteResponse();
		r.setStatusLine(send(add ? new HttpPost(url) : new HttpDelete(url), user));
		return r;
	}

	public FavoriteResponse comment(User user, int photoId, String body)
			throws IOException, OAuthException {
		HttpPost post = new HttpPost(getApi() + "/photos/" + photoId + "/comments");
		post.setEntity(form("body", body));
		FavoriteResponse r = new FavoriteResponse();
		r.setStatusLine(send(post, user));
		return r;
	}

	/**
	 * Starts the web sign-in: gets a request token and returns the page where the user allows
	 * it. The page sends the browser on to the callback URL with the verifier.
	 */
	public String getAuthURL() throws OAuthException {
		String api = getApi();
		consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		provider = new CommonsHttpOAuthProvider(api + "/oauth/request_token",
				api + "/oauth/access_token", api + "/oauth/authorize");
		return provider.retrieveRequestToken(consumer, CALLBACK);
	}

	/**
	 * Ends the web sign-in: trades the request token and the callback's oauth_verifier for the
	 * access token. getUser() then gives the signed-in user.
	 */
	public void parseToken(String verifier) throws OAuthException {
		provider.retrieveAccessToken(consumer, verifier);
	}

	/**
	 * Signs in with username and password (xAuth). A wrong pair throws IllegalArgumentException.
	 */
	public User login(String username, String password) throws IOException, OAuthException {
		return signIn(form("x_auth_mode", "client_auth", "x_auth_username", username,
				"x_auth_password", password));
	}

	/**
	 * Signs in with a Facebook access token (xAuth). An unknown token throws
	 * IllegalArgumentException.
	 */
	public User fblogin(String token) throws IOException, OAuthException {
		return signIn(form("x_auth_mode", "facebook_auth", "x_auth_facebook_token", token));
	}

	public <T> T parseString(String json, Class<T> type) throws IOException {
		return Session.getObjectMapper().readValue(json, type);
	}

	public Object parseFile(File file, JavaType type) throws IOException {
		return Session.getObjectMapper().readValue(file, type);
	}

	public String toString(Object o) throws IOException {
		return Session.getObjectMapper().writeValueAsString(o);
	}

	public void toFile(File file, Object o) throws IOException {
		Session.getObjectMapper().writeValue(file, o);
	}

	/**
	 * Asks the access token for the form's credentials, keeps it and returns the signed-in user.
	 */
	private User signIn(UrlEncodedFormEntity form) throws IOException, OAuthException {
		CommonsHttpOAuthConsumer c = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		HttpPost post = new HttpPost(getApi() + "/oauth/access_token");
		post.setEntity(form);
		HttpResponse response = execute(post, c);
		String body = EntityUtils.toString(response.getEntity(), OAuth.ENCODING);
		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
			throw new IllegalArgumentException(body);
		}
		if (status.getStatusCode() != HttpStatus.SC_OK) {
			throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
		}
		HttpParameters tokens = OAuth.decodeForm(body);
		c.setTokenWithSecret(tokens.getFirst(OAuth.OAUTH_TOKEN), tokens.getFirst(OAuth.OAUTH_TOKEN_SECRET));
		consumer = c;
		return getUser();
	}

	/**
	 * Sends the request signed with the user's token and secret and returns the answer's status
	 * line; the answer's body is dropped.
	 */
	private StatusLine send(HttpUriRequest request, User user) throws IOException, OAuthException {
		CommonsHttpOAuthConsumer c = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		c.setTokenWithSecret(user.getToken(), user.getSecret());
		HttpResponse response = execute(request, c);
		EntityUtils.consume(response.getEntity());
		return response.getStatusLine();
	}

	/**
	 * GETs the path with the given name and value pairs as its query (pairs with a null value are
	 * left out) and reads the JSON answer. An answer other than 200 throws HttpResponseException.
	 */
	private <T> T get(Class<T> type, OAuthConsumer signer, String path, Object... params)
			throws IOException, OAuthException {
		StringBuilder url = new StringBuilder(getApi()).append(path);
		char separator = '?';
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null) {
				url.append(separator).append(params[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(params[i + 1]), OAuth.ENCODING));
				separator = '&';
			}
		}
		HttpResponse response = execute(new HttpGet(url.toString()), signer);
		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() != HttpStatus.SC_OK) {
			EntityUtils.consume(response.getEntity());
			throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
		}
		return Session.getObjectMapper().readValue(response.getEntity().getContent(), type);
	}

	/**
	 * Signs the request when a signer is given, then sends it.
	 */
	private static HttpResponse execute(HttpUriRequest request, OAuthConsumer signer)
			throws IOException, OAuthException {
		if (signer != null) {
			signer.sign(request);
		}
		return new DefaultHttpClient().execute(request);
	}

	private static UrlEncodedFormEntity form(String... pairs) throws UnsupportedEncodingException {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			list.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		return new UrlEncodedFormEntity(list, OAuth.ENCODING);
	}
}
