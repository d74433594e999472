package com.dranefen.fenapp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;

/**
 * The application the tests start. Robolectric's bindService creates no service, so this does what
 * Android does: it creates FService and hands its binder to the connection.
 */
public class TestApp extends App {
	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		FService f = Robolectric.buildService(FService.class, service).create().get();
		conn.onServiceConnected(new ComponentName(this, FService.class), f.onBind(service));
		return true;
	}
}
