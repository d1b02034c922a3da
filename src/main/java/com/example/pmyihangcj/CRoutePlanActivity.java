/*
 * Holds only the four route mode labels as a static array and declares no screen behaviour.
 */
package com.example.pmyihangcj;

import android.app.Activity;

/** The route plan screen of the navigation engine; here it only holds the route modes' names. */
public class CRoutePlanActivity extends Activity {
	public static final String[] routeModes = { "推荐路线", "高速优先", "少走高速", "躲避拥堵" };
}
