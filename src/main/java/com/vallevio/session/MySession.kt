/*
 * Keeps three user strings in the private preferences file "MySession". Every get reads the file
 * and every set writes it with apply, so separate instances on one context share their values.
 */
package com.vallevio.session

import android.content.Context

/** The signed-in user's details, kept in the app's preferences. */
class MySession(context: Context) {

    private val prefs = context.getSharedPreferences("MySession", Context.MODE_PRIVATE)

    /**
     * A key that was never set reads as an empty string, so the !! does not throw for it.
     */
    var session_userid: String
        get() = prefs.getString("session_userid", "")!!
        set(value) = prefs.edit().putString("session_userid", value).apply()

    var session_usermobile: String
        get() = prefs.getString("session_usermobile", "")!!
        set(value) = prefs.edit().putString("session_usermobile", value).apply()

    var session_Whatappnumber: String
        get() = prefs.getString("session_Whatappnumber", "")!!
        set(value) = prefs.edit().putString("session_Whatappnumber", value).apply()
}
