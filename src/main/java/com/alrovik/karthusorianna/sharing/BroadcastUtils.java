/*
 * Sends and receives the app's own broadcasts through LocalBroadcastManager, so they never leave
 * the process. Each action name is the package name plus a fixed suffix. Each action has a
 * matching pair of methods: one builds the IntentFilter and registers a receiver, and the other
 * sends a bare Intent with that action. Receivers registered here must be removed with
 * unregisterReceiver.
 */
package com.alrovik.karthusorianna.sharing;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alrovik.karthusorianna.application.ElectronicMusicPadsApp;

public class BroadcastUtils {

	/**
	 * Evaluated when the class is first used, so the application context must already exist by
	 * then.
	 */
	public static final String appPackage = ElectronicMusicPadsApp.getAppContext().getPackageName();
	public static final String commentedAction = appPackage + ".COMMENTED";
	public static final String deleteVideoAction = appPackage + ".DELETE_VIDEO";
	public static final String removeAdAction = appPackage + ".ACTION_REMOVE_AD";
	public static final String removeLogoAction = appPackage + ".ACTION_REMOVE_LOGO";

    /**
     * Delivery reaches only receivers registered through this same local manager.
     */
    public static void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(ElectronicMusicPadsApp.getAppContext()).sendBroadcast(intent);
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(ElectronicMusicPadsApp.getAppContext())
                .registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(ElectronicMusicPadsApp.getAppContext()).unregisterReceiver(receiver);
    }

	/**
     * Commented action
     */
    public static void registerCommentedReceiver(BroadcastReceiver receiver) {
        // Receivers registered here are notified by sendCommentedBroadcast, which
        // rateAppAndMarkRated calls.
        IntentFilter filter = new IntentFilter(commentedAction);
        BroadcastUtils.registerReceiver(receiver, filter);
    }

    public static void sendCommentedBroadcast() {
        Intent intent = new Intent();
        intent.setAction(commentedAction);
        BroadcastUtils.sendBroadcast(intent);
    }

	/**
	 * Delete video action
	 */
	public static void registerDeleteVideoReceiver(BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter(deleteVideoAction);
		BroadcastUtils.registerReceiver(receiver, filter);
	}

	public static void sendDeleteVideoBroadcast() {
		Intent intent = new Intent();
		intent.setAction(deleteVideoAction);
		BroadcastUtils.sendBroadcast(intent);
	}

	/**
	 * Remove Ad action
	 */
	public static void sendRemoveAdBroadcast() {
		Intent intent = new Intent();
		intent.setAction(removeAdAction);
		BroadcastUtils.sendBroadcast(intent);
	}

	public static void registerRemoveAdReceiver(BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter(removeAdAction);
		BroadcastUtils.registerReceiver(receiver, filter);
	}
    /**
     * Remove Logo action
     */
    public static void sendRemoveLogoBroadcast() {
        Intent intent = new Intent();
        intent.setAction(removeLogoAction);
        BroadcastUtils.sendBroadcast(intent);
    }

    public static void registerRemoveLogoReceiver(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(removeLogoAction);
        BroadcastUtils.registerReceiver(receiver, filter);
	}
}
