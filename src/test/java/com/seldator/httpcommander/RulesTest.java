/*
 * Checks fixed rules under Robolectric: the start URL and theme name HtcConnection builds, the
 * file name Utils picks from a download URL or header, and how VersionInfo splits a dotted
 * version.
 */
package com.seldator.httpcommander;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The URL, file-name and version rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * The last argument is the theme index; "English" comes back as the Language parameter.
	 */
	private static HtcConnection connection(String url, int theme) {
		return new HtcConnection(1, url, "t", null, null, "English", 1, theme);
	}

	@Test
	public void connectionUrls() {
		// A URL with no page gets "/Default.aspx?" appended; theme 2 gives platform=ios plus
		// Mobile=st2.
		assertEquals("http://h.example/app/Default.aspx?androidApp=true&Language=English&platform=ios&Mobile=st2",
				connection("http://h.example/app", 2).getUrl());
		// An existing query is kept and the app's parameters join it with "&"; theme 0 gives
		// platform=desktop and no Mobile parameter.
		assertEquals("http://h.example/app/Default.aspx?x=1&mobile=1&androidApp=true&Language=English&platform=desktop",
				connection("http://h.example/app/Default.aspx?x=1&mobile=1", 0).getUrl());
		// Themes out of range, -1 and 4, fall back to desktop, while 3 names ie10.
		assertEquals("desktop", connection("http://h.example/", -1).getThemeName());
		assertEquals("desktop", connection("http://h.example/", 4).getThemeName());
		assertEquals("ie10", connection("http://h.example/", 3).getThemeName());
	}

	@Test
	public void fileNames() {
		// For Download.ashx the file parameter is URL-decoded, cut at the next parameter or a
		// second "?", and kept after its last "/"; other URLs give their last path segment without
		// the query.
		assertEquals("my file.txt", Utils.getFileNameFromUrl("http://h/app/Download.ashx?file=Root%2Fdocs%2Fmy%20file.txt&open=true"));
		assertEquals("a.txt", Utils.getFileNameFromUrl("http://h/app/Download.ashx?file=a.txt?v=2"));
		assertEquals("b.pdf", Utils.getFileNameFromUrl("http://h/app/a/b.pdf?x=1"));
		// A Content-Disposition filename wins, without its folder; otherwise the last path segment
		// gets an extension from the MIME type, ".bin" when there is none, and an empty path
		// becomes "downloadfile".
		assertEquals("report.pdf", Utils.guessFileName("http://h/x", "attachment; filename=\"dir/report.pdf\"", "application/pdf"));
		assertEquals("data.pdf", Utils.guessFileName("http://h/data?x=1", null, "application/pdf"));
		assertEquals("data.bin", Utils.guessFileName("http://h/data", null, null));
		assertEquals("downloadfile.txt", Utils.guessFileName("http://h/", null, "text/plain"));
	}

	@Test
	public void versions() {
		// A single number sets only major, and 6 counts as 5.4 or later.
		VersionInfo one = new VersionInfo("6");
		assertEquals(6, one.major);
		assertEquals(true, one.is54AndLater());
		// The seven dotted parts fill major, minor, minor1, minor2, year, month and day in that
		// order.
		VersionInfo all = new VersionInfo("5.3.2.1.2020.12.31");
		assertEquals(5, all.major);
		assertEquals(3, all.minor);
		assertEquals(2, all.minor1);
		assertEquals(1, all.minor2);
		assertEquals(2020, all.year);
		assertEquals(12, all.month);
		assertEquals(31, all.day);
		assertEquals(false, all.is54AndLater());
		assertEquals(true, new VersionInfo("5.4").is54AndLater());
	}
}
