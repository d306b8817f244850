package com.seldator.httpcommander;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

/**
 * Binds the connection rows of the list and hands the given listener to each row's menu button.
 */
public class ConnectionsAdapter extends SimpleCursorAdapter 
{
	private final View.OnClickListener menuListener;
	
	public ConnectionsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, View.OnClickListener menuListener) 
	{
		super(context, layout, c, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
		this.menuListener = menuListener;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
		super.bindView(view, context, cursor);
		view.findViewById(R.id.connectionMenu).setOnClickListener(menuListener);
	}
}
