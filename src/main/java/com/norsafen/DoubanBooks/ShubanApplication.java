/*
 * Initializes AppBrain when the process starts and exposes a static MainActivity field.
 */
package com.norsafen.DoubanBooks;

import android.app.Application;

import com.appbrain.AppBrain;

public class ShubanApplication extends Application 
{
	public static MainActivity MainContext;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		AppBrain.init(this);
	}
}
