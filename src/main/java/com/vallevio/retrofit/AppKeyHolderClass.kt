package com.vallevio.retrofit

/** The key that identifies this app to its API server, sent as app_key. */
class AppKeyHolderClass {

    /**
     * The same constant on every call; tests expect it verbatim as app_key in request bodies.
     */
    fun getAppKey(): String = "vallevio-android"
}
