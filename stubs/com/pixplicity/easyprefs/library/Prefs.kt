// Stand-in for the EasyPrefs library (com.pixplicity.easyprefs.library.Prefs), which no registry here
// serves: the members that the app calls, kept in the app's default SharedPreferences.
package com.pixplicity.easyprefs.library

import android.content.Context
import android.content.SharedPreferences

object Prefs {

    private lateinit var mPrefs: SharedPreferences

    fun init(context: Context) {
        mPrefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }

    fun getInt(key: String, defValue: Int): Int {
        return mPrefs.getInt(key, defValue)
    }

    // A double is kept exactly, as the raw bits of a long.
    fun getDouble(key: String, defValue: Double): Double {
        return Double.fromBits(mPrefs.getLong(key, defValue.toRawBits()))
    }

    fun putDouble(key: String, value: Double) {
        mPrefs.edit().putLong(key, value.toRawBits()).apply()
    }
}
