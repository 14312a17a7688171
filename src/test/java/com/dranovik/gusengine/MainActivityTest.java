/*
 * Tests the main screen through Launcher alone, without AddOn, so the engine runs only when a test
 * taps to start it. The tests read the page's three text views, tap buttons by their text, and
 * check the clipboard, toasts, the foreground notification and the port. The pairing code shown on
 * screen is used directly as the bearer token.
 */
package com.dranovik.gusengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	static final String PING = "{\"action\":\"ping\"}";
	/**
	 * A fresh Launcher per test, whose stop() in close() releases the port even when an assertion
	 * fails.
	 */
	final Launcher app = new Launcher();

	@Before public void open() { app.launch(); }

	@After public void close() { app.stop(); }

	/** The text of the page's view at that index: title, help, code. */
	String shown(int index)
	{
		// The content view's first child is the page layout, whose children 0, 1 and 2 are the
		// title, the help text and the code.
		ViewGroup content = app.screen.get().findViewById(android.R.id.content);
		return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index)).getText()
			.toString();
	}

	@Test public void showsTitleHelpAndKeptCode()
	{
		assertEquals("Gus Motor Android · 0.1.0", shown(0));
		assertTrue(shown(1).contains("Descargas/Gus Downloader"));
		String code = shown(2);
		// The code is 32 characters drawn from letters, digits, "_" and "-".
		assertTrue(code.matches("[A-Za-z0-9_-]{32}"));
		// A second launch must show the same code, so the code is kept across instances of the
		// activity.
		app.launch();
		assertEquals(code, shown(2));
	}

	@Test public void copiesCode()
	{
		app.tap("Copiar código");
		ClipboardManager clipboard = (ClipboardManager)
			app.screen.get().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(shown(2), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Código copiado", ShadowToast.getTextOfLatestToast());
	}

	@Test public void startsAndStopsEngine() throws Exception
	{
		assertTrue(app.tap("Activar motor"));
		Notification notice = shadowOf(app.service.get()).getLastForegroundNotification();
		assertEquals(50, shadowOf(app.service.get()).getLastForegroundNotificationId());
		assertEquals("Gus Motor Android activo",
			notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent)
			.getSavedIntent().getComponent().getClassName());
		// The code on screen must work as the bearer token.
		assertEquals("hello", AddOn.body(AddOn.post(shown(2), PING)).getString("type"));
		app.tap("Detener motor");
		assertNull(app.service);
		// The bind succeeds only once stopping has released the engine's port.
		new ServerSocket(18765).close();
	}

	@Test public void changesCodeOnlyWhenConfirmed() throws Exception
	{
		String old = shown(2);
		app.tap("Cambiar código de vinculación");
		app.tap("Cancelar");
		assertEquals(old, shown(2));
		app.tap("Activar motor");
		app.tap("Cambiar código de vinculación");
		// Confirming the change while the engine runs is expected to stop the engine and show a
		// new code.
		app.tap("Cambiar");
		assertNull(app.service);
		assertNotEquals(old, shown(2));
		app.tap("Activar motor");
		// After the restart, the old code must get 401 and the new code must get a reply.
		assertTrue(AddOn.post(old, PING).startsWith("HTTP/1.1 401"));
		assertEquals("hello", AddOn.body(AddOn.post(shown(2), PING)).getString("type"));
	}
}
