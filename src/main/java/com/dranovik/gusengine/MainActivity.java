/*
 * Shows the pairing code and controls for the engine service, and owns the shared token. `token`
 * creates the code on first use: 24 random bytes, stored in the "pair" preferences, which
 * EngineServer also reads. `onCreate` builds the layout in code, asks for notification permission
 * on newer Android, shows the code and adds four buttons: copy, start, stop and regenerate.
 * Regenerating stops the service, deletes the stored token and recreates the activity, so `token`
 * makes and shows a new one. The next server started will then accept only that token.
 */
package com.dranovik.gusengine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;

public class MainActivity extends Activity
{
	public static String token(Context app)
	{
		SharedPreferences prefs =
			app.getSharedPreferences("pair", MODE_PRIVATE);
		String value = prefs.getString("token", null);
		if(value == null)
		{
			// 24 bytes encode to exactly 32 Base64 characters with no padding, since 24 is
			// divisible by 3.
			byte[] bytes = new byte[24];
			new SecureRandom().nextBytes(bytes);
			value = Base64.encodeToString(bytes,
				Base64.URL_SAFE | Base64.NO_WRAP);
			// `commit` writes synchronously, so the value is stored before a server can read it.
			prefs.edit().putString("token", value).commit();
		}
		return value;
	}

	@Override public void onCreate(Bundle state)
	{
		super.onCreate(state);
		// Notification permission only has to be asked for at runtime from this SDK level; the
		// result is not checked.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			requestPermissions(new String[] {
				Manifest.permission.POST_NOTIFICATIONS }, 1);
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setPadding(24, 32, 24, 24);
		setContentView(page);
		TextView title = new TextView(this);
		title.setText("Gus Motor Android · 0.1.0");
		title.setTextSize(25);
		page.addView(title);
		TextView help = new TextView(this);
		help.setText(
			"Activa el motor y copia el código en Ajustes del complemento de " +
			"Firefox Android. La conexión funciona solo en esta tablet. " +
			"Descargas: Descargas/Gus Downloader. Mantén la " +
			"notificación del motor activa mientras descargas.");
		page.addView(help);
		TextView code = new TextView(this);
		code.setText(token(this));
		code.setTextIsSelectable(true);
		page.addView(code);
		button(page, "Copiar código", () -> {
			ClipboardManager manager = (ClipboardManager)
				getSystemService(CLIPBOARD_SERVICE);
			manager.setPrimaryClip(ClipData.newPlainText(
				"Código del motor", token(this)));
			Toast.makeText(this, "Código copiado",
				Toast.LENGTH_SHORT).show();
		});
		button(page, "Activar motor", () -> {
			// The service must call `startForeground` after this, which its `onCreate` does.
			startForegroundService(new Intent(this, EngineService.class));
			Toast.makeText(this, "Motor activado: vuelve a Firefox",
				Toast.LENGTH_SHORT).show();
		});
		button(page, "Detener motor", () ->
			stopService(new Intent(this, EngineService.class)));
		button(page, "Cambiar código de vinculación", () ->
			new AlertDialog.Builder(this)
			.setMessage("Desvincula el complemento actual. Las descargas se detendrán.")
			.setPositiveButton("Cambiar", (dialog, button) -> {
				// Stopping first closes the server still holding the old token; `recreate` reruns
				// `onCreate`, where `token` generates the new one.
				stopService(new Intent(this, EngineService.class));
				getSharedPreferences("pair", MODE_PRIVATE)
					.edit().remove("token").commit();
				recreate();
			})
			.setNegativeButton("Cancelar", null)
			.show());
	}

	/**
	 * Appends a button under the previous views that runs `action` on each tap.
	 */
	void button(LinearLayout page, String text, Runnable action)
	{
		Button item = new Button(this);
		item.setText(text);
		item.setOnClickListener(view -> action.run());
		page.addView(item);
	}
}
