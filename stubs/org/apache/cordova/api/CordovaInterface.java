// Stands in for Cordova 2.x's plugin API (org.apache.cordova.api), which no registry serves:
// only what the plugins call. The app's Cordova activity implements it in the real host.
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {

	/** The app's activity, whose content resolver FileUploader opens files with. */
	Activity getActivity();

	/** Starts an activity on behalf of a plugin. */
	void startActivity(Intent intent);
}
