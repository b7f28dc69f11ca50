/*
 * Pins the number, size and rating formats and the category labels through Fmt and Cats directly,
 * for edge values the screen tests don't reach.
 */
package store.appsdone.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import store.appsdone.android.util.Cats;
import store.appsdone.android.util.Fmt;

/** Display rules of counts, sizes, ratings and categories not already met by the screen tests. */
@RunWith(RobolectricTestRunner.class)
public class FmtTest {
    @Test public void countsSizesRatingsAndCategories() {
        assertEquals("999", Fmt.count(999));
        assertEquals("250K", Fmt.count(250_000));
        // 999_999 rounds up to "1M" rather than showing "1000K".
        assertEquals("1M", Fmt.count(999_999));
        assertEquals("150M", Fmt.count(150_000_000));
        assertEquals("128.0 MB", Fmt.size(128));
        assertEquals("1.5 GB", Fmt.size(1536));
        assertEquals("4.2", Fmt.rating(4.23));
        assertEquals("🎮 Games", Cats.display("Games"));
        // An unknown category gets a generic icon instead of being rejected.
        assertEquals("📦 Nope", Cats.display("Nope"));
        assertTrue(Cats.isKnown("Art & Design"));
        // isKnown is case-sensitive and returns false for null.
        assertFalse(Cats.isKnown("games"));
        assertFalse(Cats.isKnown(null));
    }
}
