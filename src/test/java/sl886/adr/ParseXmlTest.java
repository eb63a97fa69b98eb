/*
 * Calls ParseXml directly against the feed server and checks the parsed category and item lists,
 * paging, search and the failure path.
 */
package sl886.adr;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ParseXmlTest extends FeedBase {
	Activity activity = Robolectric.setupActivity(Activity.class);

	@Test
	public void categoriesComeAfterTheirGroupHeader() {
		// Returns nine entries, with each group header placed inline before its categories; a
		// header carries a GroupModel and a category has group null.
		ArrayList<CategoryModel> cats = ParseXml.getCatList(activity, new Handler(), null, null);
		assertEquals(9, cats.size());
		assertEquals("股票", cats.get(0).catname);
		assertEquals(0, cats.get(0).group.groupid);
		CategoryModel hot = cats.get(3);
		assertEquals("熱門股", hot.catname);
		assertNull(hot.group);
		assertEquals("stock", hot.catparam);
		assertEquals("hot", hot.catcode);
		assertEquals("todayhot", hot.catsort);
		assertEquals("網站", cats.get(6).group.groupname);
		assertEquals("web", cats.get(7).cattype);
		assertEquals("http://www.hkex.example/", cats.get(7).catcode);
	}

	@Test
	public void itemsPageSearchAndGroups() {
		CategoryModel adr = new CategoryModel();
		adr.catparam = "adr";
		adr.cattype = "list";
		ArrayList<ItemModel> page1 = ParseXml.getItemList(activity, new Handler(), null, null, adr, true, 1, 0);
		// Page 1 holds 47 entries: two group headers plus ADR 01 to 45.
		assertEquals(47, page1.size());
		assertTrue(titles(page1).startsWith("[美國ADR];ADR 01;"));
		assertTrue(titles(page1).contains("ADR 24;[歐洲ADR];ADR 25;"));
		assertEquals("adr", page1.get(1).objType);
		assertEquals(-1, Integer.parseInt(page1.get(1).change));
		// Passing page1 with false appends into the same list. Page 2 repeats the last group's
		// header before ADR 46 to 48, bringing the list to 51.
		ArrayList<ItemModel> page2 = ParseXml.getItemList(activity, new Handler(), page1, null, adr, false, 2, 0);
		assertSame(page1, page2);
		assertTrue(titles(page2).endsWith("ADR 45;[歐洲ADR];ADR 46;ADR 47;ADR 48;"));
		// A page past the end gives an empty list, not null.
		assertEquals("", titles(ParseXml.getItemList(activity, new Handler(), null, null, adr, true, 3, 0)));

		CategoryModel search = new CategoryModel();
		search.catparam = "search";
		search.cattype = "list";
		search.catcode = "控股";
		assertEquals("[主板];騰訊控股;匯豐控股;", titles(ParseXml.getItemList(activity, new Handler(), null, null, search, true, 1, 0)));
		// With no category, the feed's first item is a gb entry with iid 301.
		ItemModel gb = ParseXml.getItemList(activity, new Handler(), null, null, null, true, 1, 0).get(0);
		assertEquals("gb", gb.objType);
		assertEquals(301, gb.iid);
	}

	@Test
	public void serverErrorReturnsNullAndShowsDialog() {
		// With the server unreachable, getCatList returns null and raises the network error alert.
		offline(() -> assertNull(ParseXml.getCatList(activity, new Handler(), null, null)));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(alertTitle().startsWith("網絡連接出錯"));
	}
}
