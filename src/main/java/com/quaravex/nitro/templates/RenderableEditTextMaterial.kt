/*
 * A form view that collects an email address and a terms checkbox, checks both when submit is
 * tapped, and sends a newsletter signup through APIManager. The localized error, dialog and button
 * strings live in properties that the click handler reads at tap time, so they must be set before
 * the user submits. setButtonClickUrl installs that handler; nothing else here gives the submit
 * button a click action. While a request is pending, the loader shows and the button is blank and
 * disabled. The result callback restores both after either dialog is shown.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.NitroDialog
import com.quaravex.nitro.NitroDialogBuilder
import com.quaravex.nitro.R
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.managers.SettingsManager
import com.quaravex.nitro.tools.LoggerManager
import com.quaravex.nitro.tools.Utils
import retrofit2.Call

class RenderableEditTextMaterial : RenderableConstraintLayout {

    /**
     * Localized, then used as a format string with the entered address as its one argument in the
     * success dialog.
     */
    var dialogMessage: String? = null
    var errorMessage: String? = null
    /**
     * Holds the key that the result callback localizes to restore the button label after every
     * request, so it must be set for the label to return after a submit.
     */
    var buttonSubmitText: String? = null
        set(value) {
            field = value
            // Setting this before the layout that holds btnSubmit is present throws here, because
            // .text is called on a null view.
            findViewById<DynamicButton>(R.id.btnSubmit).text = Utils.getLocalizedString(value)
        }
    /**
     * Sent in the request body as extraParams.sourceDescription.
     */
    var emailSourceDescription: String? = null
    var termsValidationErrorMessage: String? = null
    var emailValidationErrorMessage: String? = null

    constructor(context: Context, attr: AttributeSet?) : this(context, attr, 0) {
        _init()
    }

    constructor(context: Context, attr: AttributeSet?, styleAttr: Int) : super(context, attr, styleAttr) {
        _init()
    }

    constructor(context: Context?) : super(context) {
        _init()
    }

    fun _init() {
    }

    fun setHint(hint: String) {
        findViewById<TextInputLayout>(R.id.etLayout).hint = hint
    }

    /**
     * Resolves the label by name through LocalizationManager but does not store it in
     * buttonSubmitText, so after a request the label becomes buttonSubmitText's localized value
     * instead.
     */
    fun setButtonText(buttonText: String) = run {
        findViewById<DynamicButton>(R.id.btnSubmit).text = LocalizationManager.getInstance().getTranslatedStringByName(buttonText)
    }

    fun setCheckboxText(checkBoxText: String) {
        findViewById<DynamicCheckBox>(R.id.cbTerms).setContent(LocalizationManager.getInstance().getTranslatedStringByName(checkBoxText))
    }

    /**
     * Replaces any click listener already set on btnSubmit with the validate-and-submit handler
     * below.
     */
    fun setButtonClickUrl(buttonClickUrl: String) = run {
        findViewById<DynamicButton>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The checkbox and email checks run independently, so both errors can show at
                // once: an unchecked box with "abc" typed shows both messages and sends nothing.
                if (!findViewById<DynamicCheckBox>(R.id.cbTerms).isChecked) {
                    findViewById<TextView>(R.id.tvErrorCheckbox).text = Utils.getLocalizedString(termsValidationErrorMessage)
                    findViewById<TextView>(R.id.tvErrorCheckbox).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.tvErrorCheckbox).visibility = View.GONE
                }
                // The error is set when validation fails and cleared when it passes, so a message
                // from an earlier tap disappears once the input is fixed.
                if (!Utils.validateEmail(findViewById<TextInputLayout>(R.id.etLayout).editText?.text.toString())) {
                    findViewById<TextInputLayout>(R.id.etLayout).error = Utils.getLocalizedString(emailValidationErrorMessage)
                } else {
                    findViewById<TextInputLayout>(R.id.etLayout).error = null
                }
                // Both conditions are read again here instead of reusing the results above, and
                // the request goes out only when both pass.
                if (findViewById<DynamicCheckBox>(R.id.cbTerms).isChecked && Utils.validateEmail(findViewById<TextInputLayout>(R.id.etLayout).editText?.text.toString())) {
                    findViewById<ProgressBar>(R.id.pbLoader).visibility = View.VISIBLE
                    // A disabled button fires no further clicks, so repeated taps cannot start a
                    // second call while this one is pending.
                    findViewById<DynamicButton>(R.id.btnSubmit).text = ""
                    findViewById<DynamicButton>(R.id.btnSubmit).isEnabled = false
                    // The body map and the target URL, read from client config under
                    // newsletterUrl, are the last two arguments.
                    APIManager.getInstance().performCall("gatewayGames", "sendNewsletter", object : APIManager.ApiManagerCallback {
                        override fun onResult(call: Call<*>?, headers: HashMap<String?, String?>?, body: Any?, error: Any?, code: Int) {
                            LoggerManager.warn("Call result $code")
                            // Integer division groups status codes by hundreds: 204 / 100 gives 2
                            // (success dialog), while 302 / 100 gives 3 and 500 gives 5 (error
                            // dialog).
                            if (code / 100 == 2) {
                                NitroDialogBuilder(context).setTitle("")
                                        .setTitleSize(NitroApplication.getInstance().resources.getInteger(R.integer.dialog_title_text_size).toString())
                                        .setMessage(String.format(Utils.getLocalizedString(dialogMessage), findViewById<TextInputLayout>(R.id.etLayout).editText?.text.toString()))
                                        .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), -1)
                                        .setDelegate(object : NitroDialog.NitroDialogDelegate {
                                            override fun onClick(dialog: NitroDialog, which: Int, data: Any?, callback: Library.ClickCallback?) {
                                                // -1 is the id given to the close button above
                                                when (which) {
                                                    -1 -> {
                                                        dialog.dismiss()
                                                        // Closing the success dialog also finishes the
                                                        // current activity, so the form is left entirely.
                                                        NitroApplication.getCurrentActivity().finish()
                                                    }
                                                }
                                            }
                                        })
                                        .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                                        .show()
                            } else {
                                // The failure dialog only dismisses itself, so the user stays on
                                // the form with the entered values kept.
                                NitroDialogBuilder(context).setTitle("").setTitleSize(NitroApplication.getInstance().resources.getInteger(R.integer.dialog_title_text_size).toString()).setMessage(Utils.getLocalizedString(errorMessage))
                                        .setButton(LocalizationManager.getInstance().getTranslatedStringById(R.string.dialog_close), -1)
                                        .setDelegate(object : NitroDialog.NitroDialogDelegate {
                                            override fun onClick(dialog: NitroDialog, which: Int, data: Any?, callback: Library.ClickCallback?) {
                                                when (which) {
                                                    -1 -> {
                                                        dialog.dismiss()
                                                    }
                                                }
                                            }
                                        })
                                        .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                                        .show()
                            }
                            // This runs after both branches and brings the form back to its idle
                            // state, whatever the response code was.
                            findViewById<ProgressBar>(R.id.pbLoader).visibility = View.GONE
                            findViewById<DynamicButton>(R.id.btnSubmit).text = Utils.getLocalizedString(buttonSubmitText)
                            findViewById<DynamicButton>(R.id.btnSubmit).isEnabled = true
                        }
                    }, hashMapOf("address" to findViewById<TextInputLayout>(R.id.etLayout).editText?.text.toString(), "msisdn" to "", "name" to "John Do", "newsFlag" to "da", "sendEmailFlag" to "da", "consent" to "yes", "extraParams" to hashMapOf("sourceDescription" to emailSourceDescription)), SettingsManager.getInstance().getValueFromClientConfig("newsletterUrl"))
                }
            }
        })
    }
}
