/*
 * Gives each layout a small class whose constructor looks up, by id, the views the screens touch,
 * and whose companion object inflates the layout and wraps its root. A caller writes, for example,
 * FragmentLoginBinding.inflate(inflater, container, false) and gets a binding with every field
 * set. The lookups run once, when the binding is made, and search only that root, so several
 * layouts can reuse ids such as et_username or spinner_currency.
 */
package com.example.receipttracker.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.receipttracker.R

/** View binding written by hand: one class a layout, one field a view that the code uses. */
open class BindingFactory<B>(private val layout: Int, private val bind: (View) -> B) {
    /**
     * With attachToParent false, the parent only supplies layout parameters and the root comes
     * back unattached, as a fragment's onCreateView needs.
     */
    fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): B =
        bind(inflater.inflate(layout, parent, attachToParent))
}

/**
 * Only the root is exposed; no view of this layout is looked up by id.
 */
class ActivityAuthBinding(val root: View) {
    companion object : BindingFactory<ActivityAuthBinding>(R.layout.activity_auth, ::ActivityAuthBinding)
}

class ActivityMainBinding(val root: View) {
    /**
     * findViewById returns null for an id missing from the layout. Assigning that to these
     * non-null properties throws when the binding is built, not at first use.
     */
    val navCapture: Button = root.findViewById(R.id.nav_capture)
    val navList: Button = root.findViewById(R.id.nav_list)
    companion object : BindingFactory<ActivityMainBinding>(R.layout.activity_main, ::ActivityMainBinding)
}

class FragmentLoginBinding(val root: View) {
    val etUsername: EditText = root.findViewById(R.id.et_username)
    val etPassword: EditText = root.findViewById(R.id.et_password)
    val btnLogin: Button = root.findViewById(R.id.btn_login)
    val btnGoRegister: Button = root.findViewById(R.id.btn_go_register)
    /**
     * LoginFragment shows this, and disables btnLogin, while a login request runs.
     */
    val progress: ProgressBar = root.findViewById(R.id.progress)
    companion object : BindingFactory<FragmentLoginBinding>(R.layout.fragment_login, ::FragmentLoginBinding)
}

class FragmentRegisterBinding(val root: View) {
    /**
     * Uses the same et_username and et_password ids as the login layout, so the tests type into
     * both screens through one id each.
     */
    val etUsername: EditText = root.findViewById(R.id.et_username)
    val etPassword: EditText = root.findViewById(R.id.et_password)
    val etPasswordConfirm: EditText = root.findViewById(R.id.et_password_confirm)
    val etInvite: EditText = root.findViewById(R.id.et_invite)
    val btnRegister: Button = root.findViewById(R.id.btn_register)
    val btnBackToLogin: Button = root.findViewById(R.id.btn_back_to_login)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    companion object : BindingFactory<FragmentRegisterBinding>(R.layout.fragment_register, ::FragmentRegisterBinding)
}

class FragmentSettingsBinding(val root: View) {
    val tvUsername: TextView = root.findViewById(R.id.tv_username)
    val spinnerCurrency: Spinner = root.findViewById(R.id.spinner_currency)
    val btnSavePrefs: Button = root.findViewById(R.id.btn_save_prefs)
    val btnLogout: Button = root.findViewById(R.id.btn_logout)
    val tvVersion: TextView = root.findViewById(R.id.tv_version)
    companion object : BindingFactory<FragmentSettingsBinding>(R.layout.fragment_settings, ::FragmentSettingsBinding)
}

class FragmentCaptureBinding(val root: View) {
    /**
     * Tapping this starts a content pick; its result fills imagePreview and starts text
     * recognition.
     */
    val btnTakePhoto: Button = root.findViewById(R.id.btn_take_photo)
    val imagePreview: ImageView = root.findViewById(R.id.image_preview)
    val btnRetake: Button = root.findViewById(R.id.btn_retake)
    val etAmount: EditText = root.findViewById(R.id.et_amount)
    val spinnerCurrency: Spinner = root.findViewById(R.id.spinner_currency)
    val etVendor: EditText = root.findViewById(R.id.et_vendor)
    val etNote: EditText = root.findViewById(R.id.et_note)
    val tvDateTime: TextView = root.findViewById(R.id.tv_date_time)
    val btnPickDate: Button = root.findViewById(R.id.btn_pick_date)
    val btnPickTime: Button = root.findViewById(R.id.btn_pick_time)
    val rgPayment: RadioGroup = root.findViewById(R.id.rg_payment)
    val rbCompany: RadioButton = root.findViewById(R.id.rb_company)
    val rbPersonal: RadioButton = root.findViewById(R.id.rb_personal)
    val btnSave: Button = root.findViewById(R.id.btn_save)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    companion object : BindingFactory<FragmentCaptureBinding>(R.layout.fragment_capture, ::FragmentCaptureBinding)
}

class FragmentListBinding(val root: View) {
    val tvHeader: TextView = root.findViewById(R.id.tv_header)
    val btnFilter: Button = root.findViewById(R.id.btn_filter)
    val btnSettings: Button = root.findViewById(R.id.btn_settings)
    val tvSelected: TextView = root.findViewById(R.id.tv_selected)
    val btnEdit: Button = root.findViewById(R.id.btn_edit)
    val btnEmail: Button = root.findViewById(R.id.btn_email)
    val btnDelete: Button = root.findViewById(R.id.btn_delete)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val empty: TextView = root.findViewById(R.id.empty)
    val swipe: SwipeRefreshLayout = root.findViewById(R.id.swipe)
    val recycler: RecyclerView = root.findViewById(R.id.recycler)
    companion object : BindingFactory<FragmentListBinding>(R.layout.fragment_list, ::FragmentListBinding)
}

class ItemReceiptBinding(val root: View) {
    val checkbox: CheckBox = root.findViewById(R.id.checkbox)
    val thumb: ImageView = root.findViewById(R.id.thumb)
    val tvDate: TextView = root.findViewById(R.id.tv_date)
    val tvVendor: TextView = root.findViewById(R.id.tv_vendor)
    val tvPayment: TextView = root.findViewById(R.id.tv_payment)
    val tvAmount: TextView = root.findViewById(R.id.tv_amount)
    val tvStatus: TextView = root.findViewById(R.id.tv_status)
    companion object : BindingFactory<ItemReceiptBinding>(R.layout.item_receipt, ::ItemReceiptBinding)
}

class DialogEditReceiptBinding(val root: View) {
    val ivReceipt: ImageView = root.findViewById(R.id.iv_receipt)
    val rbCompany: RadioButton = root.findViewById(R.id.rb_company)
    val rbPersonal: RadioButton = root.findViewById(R.id.rb_personal)
    val etAmount: EditText = root.findViewById(R.id.et_amount)
    val spinnerCurrency: Spinner = root.findViewById(R.id.spinner_currency)
    val spinnerStatus: Spinner = root.findViewById(R.id.spinner_status)
    val etVendor: EditText = root.findViewById(R.id.et_vendor)
    val etNote: EditText = root.findViewById(R.id.et_note)
    val tvDateTime: TextView = root.findViewById(R.id.tv_date_time)
    val btnPickDate: Button = root.findViewById(R.id.btn_pick_date)
    val btnPickTime: Button = root.findViewById(R.id.btn_pick_time)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    /**
     * Shares its form ids with FragmentCaptureBinding. Each binding searches only its own root, so
     * the two never pick up each other's views.
     */
    companion object : BindingFactory<DialogEditReceiptBinding>(R.layout.dialog_edit_receipt, ::DialogEditReceiptBinding)
}
