/*
 * Runs the app under Robolectric and does what the system would do around it. launch() builds
 * MainActivity from a launcher intent. tap() clicks a button found by its text, and settle() then
 * runs the main looper and turns the service starts and stops that the app requested into
 * EngineService lifecycle calls. The service field holds the controller of the running service and
 * is null whenever the engine is off, which the tests check. run() makes this an interactive loop
 * over standard input, printing the screen and any new toast after each tap.
 */
package com.dranovik.gusengine;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric hosts the app, and this runner does Android's part. It launches
 * MainActivity as the home screen does and prints the screen; each line typed is the text of a
 * button on the screen or in the open dialog, which it taps. Not a test: surefire leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	/**
	 * This is replaced on every launch(), so MainActivityTest can launch twice and read the newer
	 * screen.
	 */
	ActivityController<MainActivity> screen;
	ServiceController<EngineService> service;

	@Test public void run() throws Exception
	{
		launch();
		System.out.println("Downloads are kept under " +
			Environment.getExternalStorageDirectory());
		print();
		BufferedReader in = new BufferedReader(
			new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for(String line; (line = in.readLine()) != null; )
		{
			// The count is taken before the tap so that only a toast shown by this tap is printed.
			int toasts = ShadowToast.shownToastCount();
			if(!tap(line.trim())) System.out.println("No button: " + line);
			if(ShadowToast.shownToastCount() > toasts)
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			print();
		}
		stop();
	}

	/** Registers the media provider stand-in and opens the app as the home screen does. */
	void launch()
	{
		// The provider is registered under MediaStore.AUTHORITY before the activity exists, so
		// every media insert the app makes reaches MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		screen = Robolectric.buildActivity(MainActivity.class,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
	}

	/** Taps the button of that text in the open dialog, else on the screen, then settles. */
	boolean tap(String text)
	{
		Button button = null;
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Dialog buttons are checked before the screen; if both dialog buttons had the same text,
		// the negative one would win because it is assigned last.
		if(dialog != null && dialog.isShowing())
			for(int which : new int[] {
				DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
				if(dialog.getButton(which).getText().toString().equals(text))
					button = dialog.getButton(which);
		// The screen is searched only if the open dialog has no button with that text.
		if(button == null) button = find(screen.get().getWindow().getDecorView(), text);
		if(button == null) return false;
		button.performClick();
		settle();
		return true;
	}

	static Button find(View view, String text)
	{
		// The search is depth-first in child order, so the first matching button in the layout
		// wins.
		if(view instanceof Button && ((Button) view).getText().toString().equals(text))
			return (Button) view;
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				Button found = find(((ViewGroup) view).getChildAt(i), text);
				if(found != null) return found;
			}
		return null;
	}

	/** Android's part for the service: startForegroundService creates it, stopService ends it. */
	void settle()
	{
		// Runs the work that the click posted to the main thread, such as dialogs and service
		// requests, before those requests are read.
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		while(shadowOf(app).getNextStoppedService() != null) stop();
		for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			// A running service keeps its controller, and a repeated start only delivers another
			// onStartCommand, as Android does.
			if(service == null)
				service = Robolectric.buildService(EngineService.class, intent).create();
			service.startCommand(0, 1);
		}
		// A service that called stopSelf is torn down here, which is how onTimeout ends in a null
		// service.
		if(service != null && shadowOf(service.get()).isStoppedBySelf()) stop();
	}

	void stop()
	{
		// Calling stop() when no service is running does nothing, which makes it safe to use in
		// every teardown.
		if(service == null) return;
		service.destroy();
		service = null;
		// The JDK frees a port that a thread waits on in accept() only once that thread wakes, a
		// moment after close() returns: wait for it, as a person's next tap would.
		for(Thread thread : Thread.getAllStackTraces().keySet())
			if(thread.getName().equals("gus-loopback"))
				try { thread.join(2000); }
				catch(InterruptedException ignored) { }
	}

	void print()
	{
		System.out.println("----");
		print(screen.get().getWindow().getDecorView());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if(dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getMessage() + "  [" +
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] [" +
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
		System.out.flush();
	}

	static void print(View view)
	{
		// Button extends TextView, so it must be tested first or every button would print as plain
		// text.
		if(view instanceof Button)
			System.out.println("[" + ((Button) view).getText() + "]");
		else if(view instanceof TextView)
			System.out.println(((TextView) view).getText());
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
