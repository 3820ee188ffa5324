package com.syvofen.nakedbrowserpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that tell an address from search words, and what each loads. */
@RunWith(RobolectricTestRunner.class)
public class UrlRulesTest {
	private static final String ENGINE = "https://search.example/?q=";

	@Test
	public void addressesAreHostsWithADomainLocalhostOrAnIpOrTextWithAScheme() {
		assertTrue(NakedBrowserProActivity.isUrl("example.org/a?b=c"));
		assertTrue(NakedBrowserProActivity.isUrl("localhost:8080/x"));
		assertTrue(NakedBrowserProActivity.isUrl("192.168.1.10"));
		assertTrue(NakedBrowserProActivity.isUrl("user@mail.example.org"));
		assertTrue(NakedBrowserProActivity.isUrl("javascript:alert(1)"));
		assertFalse(NakedBrowserProActivity.isUrl("1.5"));
		assertFalse(NakedBrowserProActivity.isUrl("example"));
		assertFalse(NakedBrowserProActivity.isUrl("see example.org"));
		assertFalse(NakedBrowserProActivity.isUrl("example."));
	}

	@Test
	public void onlyAnAddressWithoutASchemeGetsHttp() {
		assertEquals("http://example.org", NakedBrowserProActivity.rewriteQuery("  example.org ", ENGINE));
		assertEquals("HTTPS://Example.org", NakedBrowserProActivity.rewriteQuery("HTTPS://Example.org", ENGINE));
		assertEquals("about:blank", NakedBrowserProActivity.fixUrl("about:blank"));
		assertEquals(ENGINE + "1.5+%C3%BCber", NakedBrowserProActivity.rewriteQuery("1.5 über", ENGINE));
		assertNull(NakedBrowserProActivity.rewriteQuery(" ", ENGINE));
	}

	@Test
	public void theHostIsWhatFollowsTheSchemeWithoutPathOrUser() {
		assertEquals("www.example.org:81", NakedBrowserProActivity.extractHost("HTTP://me@WWW.Example.org:81/a#b"));
		assertEquals("example.org", NakedBrowserProActivity.getDomain("https://www.example.org?q"));
		assertEquals("", NakedBrowserProActivity.extractHost("javascript:void(0)"));
	}
}
