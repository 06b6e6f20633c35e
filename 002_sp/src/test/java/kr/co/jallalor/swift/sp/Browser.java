/*
 * A small browser for SP tests, built on the JDK HttpClient with a CookieManager that accepts
 * every cookie, so session cookies carry from one request to the next. open and post pass each
 * response to follow(), which chases 3xx Location headers and posts each self-submitting page's
 * fields to its form action. It stops after 20 steps or at the first other page. Page pulls the
 * first form's action and its input fields out of the HTML with regular expressions, unescaping
 * entities, so tests can read the form or send it on with submit().
 */
package kr.co.jallalor.swift.sp;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser for the tests: its own cookies; it follows redirects and the self-submitting forms of
 * the SAML bindings, and stops at any other page.
 */
public class Browser {

	/**
	 * The patterns only see double-quoted attributes, and ACTION takes the first form in the body.
	 */
	private static final Pattern ACTION = Pattern.compile("<form[^>]*action=\"([^\"]*)\"");
	private static final Pattern INPUT = Pattern.compile("<input[^>]*>");
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern VALUE = Pattern.compile("value=\"([^\"]*)\"");
	/**
	 * Numeric entities and four named ones are decoded; any other entity, such as &apos;, stays as
	 * written.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot);");

	private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	/**
	 * No redirect policy is set, and HttpClient's default is never to follow, so send returns a
	 * 3xx as is and follow() does the chasing.
	 */
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

	/** A page: where it came from, its status and body, and its form if it has one. */
	public static class Page {
		public final String url;
		public final int status;
		public final String body;
		public final String action;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();

		Page(HttpResponse<String> response) {
			url = response.uri().toString();
			status = response.statusCode();
			body = response.body();
			Matcher form = ACTION.matcher(body);
			// The action is resolved against the page's own URL, so a relative action works; with
			// no form on the page, action is null.
			action = form.find() ? URI.create(url).resolve(unescape(form.group(1))).toString() : null;
			Matcher input = INPUT.matcher(body);
			while (input.find()) {
				Matcher name = NAME.matcher(input.group());
				Matcher value = VALUE.matcher(input.group());
				// Submit buttons are left out so their value is not posted; an input without a
				// value attribute posts an empty string.
				if (name.find() && !input.group().contains("type=\"submit\"")) {
					fields.put(name.group(1), value.find() ? unescape(value.group(1)) : "");
				}
			}
		}

		public boolean selfSubmitting() {
			// A page counts as self-submitting only when its body holds this exact script call.
			return body.contains("document.forms[0].submit()");
		}
	}

	/** GET, then on through redirects and self-submitting forms. */
	public Page open(String url) throws Exception {
		return follow(send(HttpRequest.newBuilder(URI.create(url)).build()));
	}

	/** Posts the fields, then on through redirects and self-submitting forms. */
	public Page post(String url, Map<String, String> fields) throws Exception {
		return follow(postRaw(url, fields));
	}

	/** Posts the fields and returns the answer as it is. */
	public Page postOnly(String url, Map<String, String> fields) throws Exception {
		return new Page(postRaw(url, fields));
	}

	private HttpResponse<String> postRaw(String url, Map<String, String> fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			// Only the values are URL-encoded and the keys go in as they are, so field names must
			// not contain &, = or spaces.
			body.append(body.length() > 0 ? "&" : "").append(field.getKey()).append('=')
					.append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
	}

	/** Submits the page's form with its fields and the given ones, then on. */
	public Page submit(Page page, String... nameValues) throws Exception {
		// The page's fields are copied so the page itself is not changed. The given values replace
		// fields of the same name or are added at the end. nameValues must come in name, value
		// pairs; an odd count throws ArrayIndexOutOfBoundsException.
		Map<String, String> fields = new LinkedHashMap<String, String>(page.fields);
		for (int i = 0; i < nameValues.length; i += 2) {
			fields.put(nameValues[i], nameValues[i + 1]);
		}
		return post(page.action, fields);
	}

	/** GET without following, e.g. to see a redirect. */
	public HttpResponse<String> send(HttpRequest request) throws Exception {
		// Sends whatever request it is given, not only a GET, and never follows a redirect.
		return http.send(request, HttpResponse.BodyHandlers.ofString());
	}

	public String cookie(String name) {
		// Returns the first cookie of that name in the store, whatever its domain or path, or null
		// if there is none.
		for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
			if (cookie.getName().equals(name)) {
				return cookie.getValue();
			}
		}
		return null;
	}

	private Page follow(HttpResponse<String> response) throws Exception {
		for (int step = 0; step < 20; step++) {
			// Any 3xx, 304 included, is handled as a redirect; a 3xx without a Location header
			// makes get() throw NoSuchElementException.
			if (response.statusCode() / 100 == 3) {
				String location = response.uri().resolve(response.headers().firstValue("Location").get()).toString();
				response = send(HttpRequest.newBuilder(URI.create(location)).build());
				continue;
			}
			Page page = new Page(response);
			if (!page.selfSubmitting()) {
				return page;
			}
			// The form is posted with the fields as found, as a browser running the script would,
			// and the loop goes on with that answer.
			response = postRaw(page.action, page.fields);
		}
		// Redirects and form posts share the 20 steps, so a redirect loop ends here.
		throw new IllegalStateException("Too many steps");
	}

	private static String unescape(String text) {
		Matcher entity = ENTITY.matcher(text);
		StringBuffer out = new StringBuffer();
		while (entity.find()) {
			String e = entity.group(1);
			// For example, "&#x26;" and "&#38;" both give "&", and "&quot;" gives a double quote.
			String c = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\""
					: String.valueOf((char) (e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
			// quoteReplacement keeps a $ or \ in the decoded text from being read as a group
			// reference by appendReplacement.
			entity.appendReplacement(out, Matcher.quoteReplacement(c));
		}
		entity.appendTail(out);
		return out.toString();
	}
}
