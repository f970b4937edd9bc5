/*
 * Declares the receipt server's HTTP endpoints for Retrofit, which turns each suspend function
 * into a call and each JSON answer into an ApiResponse through Gson. Most posts send a plain map
 * as the JSON body, so the caller chooses the keys. Only the receipt upload is multipart, and only
 * the PDF download returns raw bytes instead of an ApiResponse. PdfResult's token and file names
 * are the path parts that downloadPdf takes.
 */
package com.example.receipttracker.api

import com.example.receipttracker.model.Receipt
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** Every answer of the receipt server: data on success, else an error message for the user. */
data class ApiResponse<T>(val success: Boolean, val data: T?, val error: String?)

/**
 * The field names match the server's JSON keys as they stand, since Gson maps them by name and no
 * SerializedName is used here.
 */
data class AuthData(val token: String, val user_id: Long, val username: String, val preferred_currency: String?)

data class DeleteResult(val deleted_count: Int)

data class PdfResult(
    val token: String,
    val expense_filename: String?,
    val reimbursement_filename: String?,
    val expense_count: Int,
    val reimbursement_count: Int,
    val ids: List<Long>
)

/**
 * Keeps Kotlin from turning Map<String, Any?> into a wildcard Java type in these signatures, which
 * Retrofit reads by reflection.
 */
@JvmSuppressWildcards
interface ApiService {
    @POST("auth/login")
    suspend fun login(@Body body: Map<String, Any?>): ApiResponse<AuthData>

    @POST("auth/register")
    suspend fun register(@Body body: Map<String, Any?>): ApiResponse<AuthData>

    @POST("auth/logout")
    suspend fun logout(): ApiResponse<Any>

    @POST("profile")
    suspend fun updateProfile(@Body body: Map<String, Any?>): ApiResponse<Any>

    /**
     * Retrofit leaves out a query parameter whose value is null, so a missing date means no bound
     * on that side.
     */
    @GET("receipts")
    suspend fun listReceipts(
        @Query("status") status: String,
        @Query("date_from") dateFrom: String?,
        @Query("date_to") dateTo: String?
    ): ApiResponse<List<Receipt>>

    /**
     * Retrofit leaves a null part (amount, vendor or note) out of the request. The image part
     * carries its own part name and file name.
     */
    @Multipart
    @POST("receipts")
    suspend fun uploadReceipt(
        @Part image: MultipartBody.Part,
        @Part("payment_method") paymentType: RequestBody,
        @Part("purchase_date") purchaseDate: RequestBody,
        @Part("amount") amount: RequestBody?,
        @Part("currency") currency: RequestBody,
        @Part("vendor") vendor: RequestBody?,
        @Part("note") note: RequestBody?
    ): ApiResponse<Receipt>

    @POST("receipts/update")
    suspend fun updateReceipt(@Body body: Map<String, Any?>): ApiResponse<Receipt>

    @POST("receipts/mark_sent")
    suspend fun markSent(@Body body: Map<String, Any?>): ApiResponse<Any>

    @POST("receipts/delete")
    suspend fun deleteReceipts(@Body body: Map<String, Any?>): ApiResponse<DeleteResult>

    @POST("pdfs")
    suspend fun generatePdfs(@Body body: Map<String, Any?>): ApiResponse<PdfResult>

    @GET("pdfs/{token}/{name}")
    suspend fun downloadPdf(@Path("token") token: String, @Path("name") name: String): ResponseBody
}
