/*
 * Dialog that shows the dialog_progress layout with a text message. The message is copied into its
 * text view only when the dialog attaches to its window, so setMessage takes effect only if called
 * before the dialog is shown.
 */
package com.telrania.princessy.utils

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView

import com.telrania.princessy.R

class ProgressDialog : Dialog {

    private var mMessage = "loading..."

    constructor(context: Context) : super(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_progress)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<TextView>(R.id.text_message).text = mMessage
    }

    fun setMessage(message: String) {
        mMessage = message
    }
}
