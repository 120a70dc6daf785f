/*
 * Tests the URL helpers and the cookie store. The URL tests cover resolving links against a page
 * URL, reading and replacing query parameters, UTF-8 percent-encoding and IPv4 checks. The cookie
 * tests check that a CookieStore returns cookies only to a matching host, domain and path, drops
 * expired ones and replaces a cookie of the same name. The last test runs two reader threads
 * against one CookieBucket while the main thread keeps inserting and removing other names. Each
 * test builds its own objects, so no state passes between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CyclicBarrier;

import org.junit.Test;

public class UrlRulesTest {

	@Test
	public void relativeLinksResolveAgainstThePageUrl() {
		String base = "http://127.0.0.1:8080/a/b/page.html?x=1";
		assertEquals("http://127.0.0.1:8080/a/b/c.html", UrlUtils.resolveUrl("c.html", base));
		assertEquals("http://127.0.0.1:8080/a/c.html", UrlUtils.resolveUrl("../c.html", base));
		assertEquals("http://127.0.0.1:8080/top.html", UrlUtils.resolveUrl("/top.html", base));
		// A reference made only of a query keeps the base path and swaps only the query:
		// page.html?x=1 becomes page.html?y=2.
		assertEquals("http://127.0.0.1:8080/a/b/page.html?y=2", UrlUtils.resolveUrl("?y=2", base));
		assertEquals("http://127.0.0.1/x", UrlUtils.resolveUrl("http://127.0.0.1/x", base));
		// The jar scheme with an empty authority resolves like http, so a sibling file replaces
		// the last path segment.
		assertEquals("jar:///actin/help.html", UrlUtils.resolveUrl("help.html", "jar:///actin/downloader.html"));
		// A reference starting with "//" takes its host from the reference and its scheme, http,
		// from the base.
		assertEquals("http://cdn.example.test/x.js", UrlUtils.resolveUrl("//cdn.example.test/x.js", base));
	}

	@Test
	public void queryParametersAreReadAndReplaced() {
		String url = "actin://downloader/?service=add&file_url=http://h/f.zip";
		assertEquals("add", UrlUtils.getQueryParamValue(url, "service"));
		assertEquals("http://h/f.zip", UrlUtils.getQueryParamValue(url, "file_url"));
		assertNull(UrlUtils.getQueryParamValue(url, "none"));
		assertNull(UrlUtils.getQueryParamValue("actin://bookmarker", "id"));
		// Names are matched whole, so "xid=1" does not answer for "id".
		assertEquals("2", UrlUtils.getQueryParamValue("http://h/p?xid=1&id=2", "id"));
		// A value equal to the name looked up is not taken as a name: "name=id" is skipped and
		// "id=5" gives 5.
		assertEquals("5", UrlUtils.getQueryParamValue("http://h/p?name=id&id=5", "id"));
		assertEquals("http://h/p?a=1&b=3", UrlUtils.setQueryParam("http://h/p?a=1&b=22", "b", "3"));
		// A new parameter is put at the front of the query, ahead of the parameters already there.
		assertEquals("http://h/p?b=2&a=1", UrlUtils.setQueryParam("http://h/p?a=1", "b", "2"));
	}

	@Test
	public void cookiesGoBackToTheirDomainAndPathUntilTheyExpire() {
		CookieStore store = new CookieStore();
		store.setCookie("http://127.0.0.1/app/login", "sid=42; path=/app");
		// A negative Max-Age stores the cookie as already expired, so "old" appears in no later
		// result.
		store.setCookie("http://127.0.0.1/app/login", "old=1; Max-Age=-10");
		store.setCookie("http://127.0.0.1/app/login", "lang=en; expires=Wed, 09 Jun 2100 10:18:14 GMT; path=/");
		assertEquals("sid=42; lang=en", store.getCookies("http://127.0.0.1/app/page"));
		// "/other" is outside path /app, so only the path=/ cookie is sent.
		assertEquals("lang=en", store.getCookies("http://127.0.0.1/other"));
		// No match gives null, not an empty string.
		assertNull(store.getCookies("http://127.0.0.2/app/page"));
		// A second cookie with the same name and path replaces the value rather than adding a
		// second entry.
		store.setCookie("http://127.0.0.1/app/login", "sid=43; path=/app");
		assertEquals("sid=43; lang=en", store.getCookies("http://127.0.0.1/app/page"));
		// A comma splits one header into two cookies.
		store.setCookie("http://localhost:8080/", "a=1,b=2");
		assertEquals("a=1; b=2", store.getCookies("http://localhost:8080/x"));
		// The domain attribute lets a sibling host of that domain receive the cookie, and the port
		// plays no part.
		store.setCookie("http://www.example.test:8080/", "c=3; domain=.example.test");
		assertEquals("c=3", store.getCookies("http://img.example.test/"));
		store.clear();
		assertNull(store.getCookies("http://127.0.0.1/app/page"));

		// a top-level Domain is refused
		store.setCookie("http://www.h.test/", "t=1; domain=.test");
		assertNull(store.getCookies("http://other.test/"));
		// an Expires date's comma ends no cookie, and a trailing comma ends the header
		store.setCookie("http://h.test/", "e=1; expires=Wed, 09 Jun 2100 10:18:14 GMT, f=2");
		store.setCookie("http://h.test/", "g=3; Expires=Wed, 09 Jun 2100 10:18:14 GMT; path=/,");
		// All three cookies are kept, so neither the comma inside the dates nor the trailing comma
		// dropped or split a cookie.
		assertEquals("e=1; f=2; g=3", store.getCookies("http://h.test/"));
		// attribute words inside a cookie's name are no attributes
		store.clear();
		store.setCookie("http://h.test/a/", "last_path=/a/b; path=/");
		store.setCookie("http://h.test/a/", "domain_hint=x; path=/");
		store.setCookie("http://h.test/a/", "a_expires=5; path=/");
		// If "last_path" were read as a path attribute, its cookie would be stored under /a/b and
		// would be missing here.
		assertEquals("domain_hint=x; a_expires=5; last_path=/a/b", store.getCookies("http://h.test/"));
		// a host's own cookie leaves its parent domain's cookie of the same name
		store.clear();
		store.setCookie("http://www.h.test/", "s=parent; domain=.h.test");
		store.setCookie("http://www.h.test/", "s=sub");
		// A host-only cookie and a domain cookie with the same name are stored side by side, and a
		// sibling host gets only the domain one.
		assertEquals("s=sub; s=parent", store.getCookies("http://www.h.test/"));
		assertEquals("s=parent", store.getCookies("http://img.h.test/"));
	}

	@Test
	public void textIsEncodedAsUtf8AndAnEmptyHostIsNoAddress() {
		assertEquals("%F0%9F%98%80", UrlUtils.urlEncode("\uD83D\uDE00", true));
		assertEquals("a+%F0%9F%98%80", UrlUtils.urlEncode("a \uD83D\uDE00", false));
		assertTrue(UrlUtils.isValidIpv4Address("127.0.0.1"));
		assertFalse(UrlUtils.isValidIpv4Address(""));
	}

	@Test
	public void aBucketReadInTwoThreadsWhileAThirdWritesIt() throws Exception {
		CookieBucket bucket = new CookieBucket();
		byte[] a = "a".getBytes();
		bucket.put("a", a);
		// Each reader performs n gets, so the count checked at the end is exactly 2 * n.
		int n = 1000000;
		// A one-element array, so the lambdas can set a flag from their threads.
		boolean[] wrong = new boolean[1];
		Thread[] readers = new Thread[2];
		// The barrier releases both readers together, so their gets overlap with each other and
		// with the writes.
		CyclicBarrier start = new CyclicBarrier(2);
		for (int t = 0; t < 2; t++) {
			readers[t] = new Thread(() -> {
				try {
					start.await();
				} catch (Exception e) {
					wrong[0] = true;
				}
				for (int i = 0; i < n; i++) {
					// Identity comparison: get must hand back the very array stored under "a",
					// even while other names are moved around it.
					if (bucket.get("a") != a) {
						wrong[0] = true;
					}
				}
			});
			readers[t].start();
		}
		// names of a lower hash go before "a" and shift it
		for (int i = 0; readers[0].isAlive() || readers[1].isAlive(); i++) {
			bucket.put(String.valueOf(i % 10), a);
			bucket.remove(String.valueOf(i % 10));
		}
		assertFalse(wrong[0]);
		// Each get must add exactly one to useCount and none may be lost, even though two threads
		// call get at once.
		assertEquals(2 * n, bucket.useCount);
	}
}
