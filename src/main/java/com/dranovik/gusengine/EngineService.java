/*
 * Keeps the loopback engine server running as a foreground service. `onCreate` posts a
 * low-importance notification that opens MainActivity, then builds and starts the server. If
 * building it fails, for example because the port is taken, the service stops itself. `onDestroy`
 * closes the server, and the service is not restarted after the system kills it.
 */
package com.dranovik.gusengine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EngineService extends Service
{
	EngineServer server;

	@Override public void onCreate()
	{
		super.onCreate();
		NotificationManager manager =
			getSystemService(NotificationManager.class);
		manager.createNotificationChannel(
			new NotificationChannel("motor", "Motor de descargas",
				NotificationManager.IMPORTANCE_LOW));
		PendingIntent open = PendingIntent.getActivity(this, 0,
			new Intent(this, MainActivity.class),
			PendingIntent.FLAG_IMMUTABLE);
		Notification notice =
			new Notification.Builder(this, "motor")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle("Gus Motor Android activo")
			.setContentText("Conexión local con Firefox · toca para detener")
			.setContentIntent(open)
			.build();
		// Called before the server is built, since a service started with `startForegroundService`
		// must promote itself promptly.
		startForeground(50, notice);
		try
		{
			server = new EngineServer(this);
			server.start();
		}
		catch(Exception e)
		{
			// `server` stays null, so `onDestroy` skips closing it.
			stopSelf();
		}
	}

	@Override public int onStartCommand(Intent intent, int flags, int id)
	{
		// Repeated starts reach only this method; `onCreate` runs once per instance, so no second
		// server is bound.
		return START_NOT_STICKY;
	}

	@Override public IBinder onBind(Intent intent) { return null; }

	/**
	 * The system calls this when the foreground service's allowed time runs out.
	 */
	@Override public void onTimeout(int id, int type) { stopSelf(); }

	@Override public void onDestroy()
	{
		if(server != null) server.close();
		super.onDestroy();
	}
}
