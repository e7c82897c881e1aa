/*
 * Callback from ScrollView that receives the page index after each snap on finger release.
 */
package com.torlavio.di3xian.c.base;

public interface ScrollViewListener {

	public void onPageChangeListener(int currentPageNumber);
}
