/*
 * Every tag-less overload forwards to its tagged twin with TAG, so each call ends in exactly one
 * android.util.Log call.
 */
package com.garnelio.robot.pipecrawler.utils

import android.util.Log

/**
 * App logger: thin wrapper over [Log] with a default tag; a null message logs as "null".
 */
object LogPlus {

    private const val TAG = "PipeCrawler"

    fun d(msg: String?) = d(TAG, msg)
    fun d(tag: String, msg: String?) = Log.d(tag, msg.toString())

    fun i(msg: String?) = i(TAG, msg)
    fun i(tag: String, msg: String?) = Log.i(tag, msg.toString())

    fun w(msg: String?) = w(TAG, msg)
    fun w(tag: String, msg: String?) = Log.w(tag, msg.toString())
    /**
     * Only w and e have Throwable overloads; d and i log a message alone.
     */
    fun w(msg: String?, tr: Throwable?) = w(TAG, msg, tr)
    fun w(tag: String, msg: String?, tr: Throwable?) = Log.w(tag, msg.toString(), tr)

    fun e(msg: String?) = e(TAG, msg)
    fun e(tag: String, msg: String?) = Log.e(tag, msg.toString())
    fun e(msg: String?, tr: Throwable?) = e(TAG, msg, tr)
    fun e(tag: String, msg: String?, tr: Throwable?) = Log.e(tag, msg.toString(), tr)
}
