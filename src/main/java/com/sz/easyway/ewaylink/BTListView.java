/*
 * Adds no behaviour to ListView; its one constructor takes layout attributes, as inflating from
 * XML supplies.
 */
package com.sz.easyway.ewaylink;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The device lists of BTClientActivity.
 */
public class BTListView extends ListView {
	public BTListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
