package com.norsafen.DoubanBooks.common.view;

import android.app.Activity;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import java.lang.reflect.Field;

public class Misc {
	// Clears the multi-line flag from the input type
	static public void SetEditTextSingleLineMode(EditText editText) {
    	editText.setInputType(editText.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);		
    }
	
	// Replaces the contents of the system title container with the given layout
	@SuppressWarnings("rawtypes")
	static public void SetCustomTitle(int resourceID, Activity activity) {
		
		try {
			// Any failure here, including a missing container, is silently swallowed.
			Class c = Class.forName("com.android.internal.R$id"); 
			Field f = c.getField("title_container");
			
			int titleContainerID = f.getInt(null);
			Window wnd = activity.getWindow();
			ViewGroup titleContainer = (ViewGroup)wnd.findViewById(titleContainerID);
			titleContainer.removeAllViews();
			// Replacing the contents through the custom-title feature leaves only the given layout
			// in the container.
			wnd.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, resourceID);
		} catch (Exception ex) {
			
		}
	}
}
