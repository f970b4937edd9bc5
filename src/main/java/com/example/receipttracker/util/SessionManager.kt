/*
 * Keeps the login session in the private "session" preferences: token, user id, user name and
 * preferred currency. ApiClient reads the token for every request, so saving or clearing it logs
 * the app in or out for the next call.
 */
package com.example.receipttracker.util

import android.content.Context

object SessionManager {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun saveSession(ctx: Context, token: String, userId: Long, username: String, preferredCurrency: String?) {
        // apply writes to disk in the background, but the values read back change at once.
        prefs(ctx).edit().putString("token", token).putLong("user_id", userId)
            .putString("username", username).putString("preferred_currency", preferredCurrency).apply()
    }

    fun isLoggedIn(ctx: Context) = getToken(ctx) != null

    fun getToken(ctx: Context): String? = prefs(ctx).getString("token", null)

    /**
     * Gives -1 when no user id is stored.
     */
    fun getUserId(ctx: Context) = prefs(ctx).getLong("user_id", -1)

    fun getUsername(ctx: Context): String? = prefs(ctx).getString("username", null)

    fun getPreferredCurrency(ctx: Context): String? = prefs(ctx).getString("preferred_currency", null)

    fun setPreferredCurrency(ctx: Context, currency: String) {
        prefs(ctx).edit().putString("preferred_currency", currency).apply()
    }

    fun clear(ctx: Context) {
        // Removes every key, including the preferred currency.
        prefs(ctx).edit().clear().apply()
    }
}
