/*
 * Sends Google Analytics events through the tracker owned by the calling screen, which must be a
 * BaseActivity. The Activity is cast first, so any other Activity type throws ClassCastException
 * before anything is sent. The constants give the category, action and label strings that callers
 * and these methods pass in.
 */
package com.dalviza.avalable.utils;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.dalviza.avalable.ui.activity.BaseActivity;

public class GoogleAnalyticUtils {
	public static final String ACTION_CLICK = "CLICK";
	public static final String ACTION_OPEN_ACTIVITY = "ACTION_OPEN_ACTIVITY";
	public static final String ACTION_OPEN_DIALOG = "ACTION_OPEN_DIALOG";
	
	public static final String CATEGORY_VIEW_PROFILE = "VIEW_PROFILE";
	
	public static final String LABEL_INVITE_BY_SMS = "INVITE_BY_SMS";
	public static final String LABEL_INVITE_BY_EMAIL = "INVITE_BY_EMAIL";
	public static final String LABEL_INVITE_BY_FACEBOOK = "INVITE_BY_FACEBOOK";
	public static final String LABEL_PROMOTE_PROFILE = "PROMOTE_PROFILE";
	
	/**
	 * Fixes the category to VIEW_PROFILE and the action to CLICK, and packs both ids into one
	 * comma-joined label.
	 */
	public static void trackViewProfileEvent(Activity act,String targetUserId,String targetUserName ){
		BaseActivity baseAct = (BaseActivity)act;
		// For example, arguments "42" and "x" give the label "42,x"; a null argument is written as
		// the text "null".
		String userTargetFormatted = String.format("%s,%s", targetUserId,targetUserName);
		baseAct.getTracker().send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY_VIEW_PROFILE).
                setAction(ACTION_CLICK ).
                setLabel(userTargetFormatted)
                .build());
	}
	
	/**
	 * Passes category, action and label through unchanged, so the caller picks which constants to
	 * use.
	 */
	public static void trackActivityOpened(Activity act, String category, String action,String label){
		BaseActivity baseAct = (BaseActivity)act;
		baseAct.getTracker().send(new HitBuilders.EventBuilder().
                setCategory(category).
                setAction(action ).
                setLabel(label)
                .build());
	}
}
