/*
 * Checks the first screens after a fresh install: the walkthrough with its sign-in and
 * create-account buttons, and the walkthrough pager's adapter, which finds, adds and removes pages
 * by their layout ids.
 */
package com.dalviza.avalable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.dalviza.avalable.adapter.ViewPagerAdapter;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.CreateAccountActivity;
import com.dalviza.avalable.ui.activity.m.SigninActivity;
import com.dalviza.avalable.ui.activity.n.WalkthroughActivity;

import org.junit.Test;

public class StartTest extends AppRun {

	@Test
	public void freshInstallLandsOnTheWalkthrough() {
		// A fresh launch shows the walkthrough, whose two buttons start SigninActivity and
		// CreateAccountActivity.
		Activity walkthrough = launch();
		assertEquals(WalkthroughActivity.class, walkthrough.getClass());
		assertTrue(textOf(walkthrough.getWindow().getDecorView()).contains("Create account"));

		click(walkthrough, R.id.buttonLogin);
		assertEquals(SigninActivity.class, next().getClass());
		click(walkthrough, R.id.buttonCreateAccount);
		assertEquals(CreateAccountActivity.class, next().getClass());
	}

	@Test
	public void walkthroughPagesAreFoundByTheirLayouts() {
		ViewPager pager = (ViewPager) launch().findViewById(R.id.viewpager);
		ViewPagerAdapter pages = (ViewPagerAdapter) pager.getAdapter();
		// Pages are found by layout id: page 3 sits at position 2 and page 4 at position 3.
		pages.toPage(R.layout.walkthrough_page_3);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(3, pages.getPosition(R.layout.walkthrough_page_4));

		// Adding page 2 raises the count to 5 and moves the pager to it at position 1; removing
		// page 1 and moving to page 5 then leaves 4 pages with the pager at position 3.
		pages.addViewAndToThisPage(null, R.layout.walkthrough_page_2);
		assertEquals(5, pages.getCount());
		assertEquals(1, pager.getCurrentItem());

		pages.removeViewAndToPage(R.layout.walkthrough_page_1, R.layout.walkthrough_page_5);
		assertEquals(4, pages.getCount());
		assertEquals(3, pager.getCurrentItem());
		// removeView takes out page 2, leaving 3 pages, and hasView no longer finds it while page
		// 3 remains.
		pages.removeView(R.layout.walkthrough_page_2);
		assertEquals(3, pages.getCount());
		assertFalse(pages.hasView(R.layout.walkthrough_page_2));
		assertTrue(pages.hasView(R.layout.walkthrough_page_3));
	}
}
