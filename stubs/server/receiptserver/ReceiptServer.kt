/*
 * Stand-in for the receipt server that the app calls through api.ApiService; the real one can't be had
 * here. A small working server: accounts that need one of the invite codes it is started with, session
 * tokens, each user's receipts with their images (kept in memory), filters, and Expense / Reimbursement
 * PDFs made with Apache PDFBox. Failures answer success=false with the message the app shows.
 * By itself: receiptserver.ReceiptServerKt <port> <invite code>...
 */
package receiptserver

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID

class ReceiptServer(port: Int, private val inviteCodes: Set<String>) {
    private class User(val id: Long, val username: String, val password: String, var currency: String = "USD")
    private class Stored(val owner: Long, val fields: MutableMap<String, Any?>, val image: ByteArray, val type: String)
    private class Pdfs(val owner: Long, val files: Map<String, ByteArray>)

    private val fieldNames = listOf("payment_method", "purchase_date", "amount", "currency", "vendor", "note")
    private val gson = GsonBuilder().serializeNulls().create()
    private val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, User>()
    private val receipts = mutableMapOf<Long, Stored>()
    private val pdfs = mutableMapOf<String, Pdfs>()
    private var nextId = 1L
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        http.createContext("/") { ex -> ex.use { handle(it) } }
    }

    fun start() = http.start()

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val route = "${ex.requestMethod} ${ex.requestURI.path}"
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = sessions[token]
        val file = Regex("GET /receipts/(\\d+)/image|GET /pdfs/([^/]+)/([^/]+)").matchEntire(route)
        if (file != null) {
            val (id, pdfToken, name) = file.destructured
            val receipt = receipts[id.toLongOrNull()]?.takeIf { it.owner == user?.id }
            val pdf = pdfs[pdfToken]?.takeIf { it.owner == user?.id }?.files?.get(name)
            when {
                receipt != null -> send(ex, receipt.type, receipt.image)
                pdf != null -> send(ex, "application/pdf", pdf)
                else -> ex.sendResponseHeaders(404, -1)
            }
            return
        }
        val answer = try {
            mapOf("success" to true, "data" to call(route, token, user, ex))
        } catch (e: IllegalArgumentException) {
            mapOf("success" to false, "error" to e.message)
        }
        send(ex, "application/json", gson.toJson(answer).toByteArray())
    }

    @Suppress("UNCHECKED_CAST")
    private fun call(route: String, token: String?, user: User?, ex: HttpExchange): Any? {
        val body by lazy { gson.fromJson(ex.requestBody.reader(), Map::class.java) as Map<String, Any?> }
        when (route) {
            "POST /auth/register" -> return register(body)
            "POST /auth/login" -> return session(
                users.firstOrNull { it.username == body["username"] && it.password == body["password"] }
                    ?: throw IllegalArgumentException("Invalid username or password")
            )
        }
        requireNotNull(user) { "Not logged in" }
        val mine = receipts.filterValues { it.owner == user.id }
        val ids by lazy { (body["ids"] as List<Number>).map { it.toLong() }.filter { it in mine } }
        return when (route) {
            "POST /auth/logout" -> { sessions.remove(token); null }
            "POST /profile" -> { user.currency = body["preferred_currency"] as String; null }
            "GET /receipts" -> list(mine.values.map { it.fields }, query(ex))
            "POST /receipts" -> upload(user, ex)
            "POST /receipts/update" -> {
                val receipt = mine[(body["id"] as Number).toLong()] ?: throw IllegalArgumentException("No such receipt")
                for (key in fieldNames + "status") if (key in body) receipt.fields[key] = value(key, body[key])
                receipt.fields
            }
            "POST /receipts/mark_sent" -> {
                ids.forEach { mine.getValue(it).fields += mapOf("status" to body["status"], "recipient" to body["recipient"]) }
                mapOf("updated_count" to ids.size)
            }
            "POST /receipts/delete" -> {
                ids.forEach { receipts.remove(it) }
                mapOf("deleted_count" to ids.size)
            }
            "POST /pdfs" -> makePdfs(user, ids.map { mine.getValue(it) }, ids)
            else -> throw IllegalArgumentException("Unknown call: $route")
        }
    }

    private fun register(body: Map<String, Any?>): Map<String, Any?> {
        val username = (body["username"] as? String)?.trim().orEmpty()
        val password = body["password"] as? String ?: ""
        require(body["invite_code"] in inviteCodes) { "Invalid invite code" }
        require(username.isNotEmpty() && password.isNotEmpty()) { "Username and password are required" }
        require(users.none { it.username == username }) { "Username already taken" }
        return session(User(users.size + 1L, username, password).also { users += it })
    }

    private fun session(user: User): Map<String, Any?> {
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return mapOf("token" to token, "user_id" to user.id, "username" to user.username, "preferred_currency" to user.currency)
    }

    /** Status "all" is any status; the date range is inclusive, on the purchase date's day. */
    private fun list(receipts: List<Map<String, Any?>>, query: Map<String, String>): List<Map<String, Any?>> {
        val status = query["status"] ?: "all"
        return receipts.filter { r ->
            val day = (r["purchase_date"] as String).take(10)
            (status == "all" || r["status"] == status) &&
                query["date_from"].let { it == null || day >= it } && query["date_to"].let { it == null || day <= it }
        }.sortedByDescending { it["purchase_date"] as String }
    }

    private fun query(ex: HttpExchange) = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun value(key: String, v: Any?) = if (key == "amount") v?.toString()?.toDouble() else v

    private fun upload(user: User, ex: HttpExchange): Map<String, Any?> {
        val fields = mutableMapOf<String, Any?>("id" to nextId, "status" to "not_sent")
        var image: ByteArray? = null
        var type = "image/jpeg"
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=")
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"").substringBefore('"')
                if (name == "image") {
                    image = part.body.readByteArray()
                    type = part.headers["Content-Type"] ?: type
                } else if (name in fieldNames) {
                    fields[name] = value(name, part.body.readUtf8())
                }
            }
        }
        require(image != null) { "The image is missing" }
        require(fields["purchase_date"] != null) { "The purchase date is missing" }
        receipts[nextId++] = Stored(user.id, fields, image!!, type)
        return fields
    }

    /** One PDF of the company-paid receipts (Expense), one of the others (Reimbursement). */
    private fun makePdfs(user: User, chosen: List<Stored>, ids: List<Long>): Map<String, Any?> {
        require(chosen.isNotEmpty()) { "No receipts to put in a PDF" }
        val (company, personal) = chosen.partition { it.fields["payment_method"] == "company" }
        val files = mutableMapOf<String, ByteArray>()
        if (company.isNotEmpty()) files["Expense.pdf"] = pdf("Expense", company)
        if (personal.isNotEmpty()) files["Reimbursement.pdf"] = pdf("Reimbursement", personal)
        val token = UUID.randomUUID().toString()
        pdfs[token] = Pdfs(user.id, files)
        return mapOf(
            "token" to token, "expense_filename" to "Expense.pdf".takeIf { it in files },
            "reimbursement_filename" to "Reimbursement.pdf".takeIf { it in files },
            "expense_count" to company.size, "reimbursement_count" to personal.size, "ids" to ids
        )
    }

    /** A page a receipt: its vendor, date, amount and currency above its image. */
    private fun pdf(title: String, receipts: List<Stored>): ByteArray = PDDocument().use { doc ->
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        for (receipt in receipts) {
            val f = receipt.fields
            val amount = (f["amount"] as Double?)?.let { "%.2f".format(Locale.US, it) } ?: "-"
            val line = "$title: ${f["vendor"] ?: "-"}  ${f["purchase_date"]}  $amount ${f["currency"] ?: ""}"
            val page = PDPage(PDRectangle.A4).also { doc.addPage(it) }
            val image = PDImageXObject.createFromByteArray(doc, receipt.image, "receipt")
            val scale = minOf(1f, 495f / image.width, 700f / image.height)
            PDPageContentStream(doc, page).use { content ->
                content.beginText()
                content.setFont(font, 12f)
                content.newLineAtOffset(50f, 800f)
                content.showText(line.filter { it in ' '..'~' || it in '\u00A0'..'\u00FF' })
                content.endText()
                content.drawImage(image, 50f, 780f - image.height * scale, image.width * scale, image.height * scale)
            }
        }
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    private fun send(ex: HttpExchange, type: String, bytes: ByteArray) {
        ex.responseHeaders["Content-Type"] = type
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    ReceiptServer(args[0].toInt(), args.drop(1).toSet()).start()
    println("Receipt server stand-in on http://127.0.0.1:${args[0]}/ with invite codes ${args.drop(1)}")
}
