package com.dranovik.gusengine;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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
	ActivityController<MainActivity> screen;
	ServiceController<EngineService> service;

	@Test public void run() throws Exception
	{
		screen = Robolectric.buildActivity(MainActivity.class,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		print();
		BufferedReader in = new BufferedReader(
			new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for(String line; (line = in.readLine()) != null; )
		{
			int toasts = ShadowToast.shownToastCount();
			if(!tap(line.trim())) System.out.println("No button: " + line);
			System.out.flush();
			settle();
			if(ShadowToast.shownToastCount() > toasts)
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			print();
		}
		if(service != null) service.destroy();
	}

	/** Taps the button of that text in the open dialog, else on the screen. */
	boolean tap(String text)
	{
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if(dialog != null && dialog.isShowing())
		{
			for(int which : new int[] {
				DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
			{
				Button button = dialog.getButton(which);
				if(button != null && button.getText().toString().equals(text))
					return button.performClick();
			}
		}
		Button button = find(screen.get().getWindow().getDecorView(), text);
		return button != null && button.performClick();
	}

	static Button find(View view, String text)
	{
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
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		for(Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; )
			stop();
		for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			if(service == null)
				service = Robolectric.buildService(EngineService.class, intent).create();
			service.startCommand(0, 1);
		}
		if(service != null && shadowOf(service.get()).isStoppedBySelf()) stop();
	}

	void stop()
	{
		if(service != null) service.destroy();
		service = null;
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
		if(view instanceof Button)
			System.out.println("[" + ((Button) view).getText() + "]");
		else if(view instanceof TextView)
			System.out.println(((TextView) view).getText());
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
