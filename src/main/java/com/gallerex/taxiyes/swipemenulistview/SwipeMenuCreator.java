/*
 * Callback that fills in a SwipeMenu's contents when given one.
 */
package com.gallerex.taxiyes.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
