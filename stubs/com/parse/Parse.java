/*
 * Stand-in for the Parse SDK, whose backend can't be had here: ParseObject.save() keeps the
 * objects in this process, so initialize has nothing to set up and may be called again.
 */
package com.parse;

import android.content.Context;

public class Parse {

	public static void initialize(Context context, String applicationId, String clientKey) {
	}
}
