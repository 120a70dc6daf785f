package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UrlRulesTest {

	@Test
	public void relativeLinksResolveAgainstThePageUrl() {
		String base = "http://127.0.0.1:8080/a/b/page.html?x=1";
		assertEquals("http://127.0.0.1:8080/a/b/c.html", UrlUtils.resolveUrl("c.html", base));
		assertEquals("http://127.0.0.1:8080/a/c.html", UrlUtils.resolveUrl("../c.html", base));
		assertEquals("http://127.0.0.1:8080/top.html", UrlUtils.resolveUrl("/top.html", base));
		assertEquals("http://127.0.0.1:8080/a/b/page.html?y=2", UrlUtils.resolveUrl("?y=2", base));
		assertEquals("http://127.0.0.1/x", UrlUtils.resolveUrl("http://127.0.0.1/x", base));
		assertEquals("jar:///actin/help.html", UrlUtils.resolveUrl("help.html", "jar:///actin/downloader.html"));
	}

	@Test
	public void queryParametersAreReadAndReplaced() {
		String url = "actin://downloader/?service=add&file_url=http://h/f.zip";
		assertEquals("add", UrlUtils.getQueryParamValue(url, "service"));
		assertEquals("http://h/f.zip", UrlUtils.getQueryParamValue(url, "file_url"));
		assertNull(UrlUtils.getQueryParamValue(url, "none"));
		assertNull(UrlUtils.getQueryParamValue("actin://bookmarker", "id"));
		assertEquals("http://h/p?a=1&b=3", UrlUtils.setQueryParam("http://h/p?a=1&b=22", "b", "3"));
		assertEquals("http://h/p?b=2&a=1", UrlUtils.setQueryParam("http://h/p?a=1", "b", "2"));
	}

	@Test
	public void cookiesGoBackToTheirDomainAndPathUntilTheyExpire() {
		CookieStore store = new CookieStore();
		store.setCookie("http://127.0.0.1/app/login", "sid=42; path=/app");
		store.setCookie("http://127.0.0.1/app/login", "old=1; Max-Age=-10");
		store.setCookie("http://127.0.0.1/app/login", "lang=en; expires=Wed, 09 Jun 2100 10:18:14 GMT; path=/");
		assertEquals("sid=42; lang=en", store.getCookies("http://127.0.0.1/app/page"));
		assertEquals("lang=en", store.getCookies("http://127.0.0.1/other"));
		assertNull(store.getCookies("http://127.0.0.2/app/page"));
		store.setCookie("http://127.0.0.1/app/login", "sid=43; path=/app");
		assertEquals("sid=43; lang=en", store.getCookies("http://127.0.0.1/app/page"));
		store.setCookie("http://localhost:8080/", "a=1,b=2");
		assertEquals("a=1; b=2", store.getCookies("http://localhost:8080/x"));
		store.setCookie("http://www.example.test:8080/", "c=3; domain=.example.test");
		assertEquals("c=3", store.getCookies("http://img.example.test/"));
		store.clear();
		assertNull(store.getCookies("http://127.0.0.1/app/page"));
	}
}
