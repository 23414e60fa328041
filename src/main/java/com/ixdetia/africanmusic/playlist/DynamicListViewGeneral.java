/*
 * A ListView subclass with no behaviour of its own; its three constructors pass straight to
 * ListView, so it can be built in code or inflated from an XML layout.
 */
package com.ixdetia.africanmusic.playlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DynamicListViewGeneral extends ListView {
	

	public DynamicListViewGeneral(Context context) {
		super(context);
	}
	
	public DynamicListViewGeneral(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	public DynamicListViewGeneral(Context ctx, AttributeSet attrs){
		super(ctx, attrs);
	}

}
