/*
 * Holds one receipt as the server's JSON gives it; SerializedName maps the two snake_case keys to
 * camel-case fields, and the nullable fields take the server's nulls.
 */
package com.example.receipttracker.model

import com.google.gson.annotations.SerializedName

data class Receipt(
    val id: Long,
    @SerializedName("purchase_date") val purchaseDate: String,
    @SerializedName("payment_method") val paymentMethod: String?,
    val amount: Double?,
    val currency: String?,
    val vendor: String?,
    val note: String?,
    val status: String?
)
