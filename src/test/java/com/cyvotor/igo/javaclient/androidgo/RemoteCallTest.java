package com.cyvotor.igo.javaclient.androidgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;

import com.cyvotor.igo.javaclient.Launch;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.browser.BrowserActivity;
import com.cyvotor.igo.javaclient.browser.InAppBrowser;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.igo.primo.PrimoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** The engine calls Java: NNG.onRemoteCall -> AndroidGo.callFunctor. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCallTest
{
	/** One contact, as the contacts provider of a phone would list it. */
	public static class Contacts extends ContentProvider
	{
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o)
		{
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { 7, "Doe", "Jane", "Jane Doe" });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static ByteArrayOutputStreamDirect.ByteArrayRegion call(String name, Object... args) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		AndroidGoOutputStream out = new AndroidGoOutputStream(bytes);
		for (Object arg : args)
			out.writeSupportedObject(arg);
		return NNG.onRemoteCall(name, bytes.toByteArray());
	}

	static AndroidGoInputStream answer(String name, Object... args) throws IOException
	{
		ByteArrayOutputStreamDirect.ByteArrayRegion r = call(name, args);
		return new AndroidGoInputStream(new ByteArrayInputStream(r.buffer, 0, r.size));
	}

	@Test
	public void engineCallsRegisteredFunctors() throws Exception
	{
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		PrimoActivity activity = Launch.start(null);

		// OutArgs: value by value
		AndroidGoInputStream in = answer("android.getmapviewdimensions");
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		assertEquals(content.getChildAt(0).getWidth(), in.readSupportedObject().value);
		assertEquals(content.getChildAt(0).getHeight(), in.readSupportedObject().value);
		// a plain result: one supported object
		assertEquals(activity.getDisplayDensityDpi(), answer("android.getdisplaydensity").readSupportedObject().value);
		// a region: as the functor wrote it
		in = answer("android.contact.getAllNames");
		assertEquals(1, in.readInt());
		assertEquals(7, in.readInt());
		assertEquals("Doe", in.readUtf8());
		assertEquals("Jane", in.readUtf8());
		assertEquals("Jane Doe", in.readUtf8());
		assertEquals(0, in.available());

		// CString -> String; void answers nothing
		assertEquals(0, call("android.intent.start_simple", new CString("com.example.nav/.Main")).size);
		assertEquals("com.example.nav/.Main", shadowOf(activity).getNextStartedActivity().getComponent().flattenToShortString());
		call("android.browser.open_url", "http://127.0.0.1/help");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/help", view.getAction() + " " + view.getData());

		call("android.browser.show", "http://127.0.0.1/page", "ui.onPage");
		assertEquals(0, ((ArrayList<?>) shadowOf(activity).getNextStartedActivity().getSerializableExtra("buttonData")).size());
		// a long narrows to the int parameter
		call("android.browser.addButton", 2L, "OK", "ok");
		call("android.browser.show", "http://127.0.0.1/page", "ui.onPage");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		BrowserActivity.ButtonData button = (BrowserActivity.ButtonData) ((ArrayList<?>) browser.getSerializableExtra("buttonData")).get(0);
		assertEquals(2 + " OK ok", button.positionID + " " + button.buttonText + " " + button.callbackID);
	}

	@Test
	public void unknownNameOrTooFewArgumentsAnswersTwoBytes() throws Exception
	{
		InAppBrowser.INSTANCE.registerFunctors();
		for (ByteArrayOutputStreamDirect.ByteArrayRegion r : new ByteArrayOutputStreamDirect.ByteArrayRegion[] {
				call("android.no_such_functor"), call("android.browser.show", "http://127.0.0.1/page") })
		{
			assertEquals(2, r.size);
			assertEquals(0, r.buffer[0] | r.buffer[1]);
		}
	}

	@Test
	public void unusableArgumentAnswersTwoBytesAndThrowingMethodNothing() throws Exception
	{
		InAppBrowser.INSTANCE.registerFunctors();
		// a double for the int position
		assertEquals(2, call("android.browser.addButton", 1.5, "OK", "ok").size);
		// close without an open browser throws IllegalStateException
		assertEquals(0, call("android.browser.close").size);
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			logged |= item.msg.contains("Error invoking method: close");
		assertTrue(logged);
	}
}
