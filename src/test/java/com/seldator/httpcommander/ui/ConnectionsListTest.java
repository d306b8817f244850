package com.seldator.httpcommander.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.seldator.httpcommander.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here: ConnectionsList shows the connection list.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsListTest {
	@Test
	public void listsTheSampleConnection() {
		ConnectionsList list = Robolectric.buildActivity(ConnectionsList.class).setup().get();
		ListView view = list.findViewById(R.id.connections_list);
		assertEquals(1, view.getChildCount());
		assertEquals("Sample Demo", ((TextView) view.getChildAt(0).findViewById(R.id.serverName)).getText().toString());
		assertEquals("https://demo.vendor.example/forms/", ((TextView) view.getChildAt(0).findViewById(R.id.serverUrl)).getText().toString());
	}
}
