/*
 * Sets up an EditText for entering the six-character preparation code: a single line in large
 * monospaced, centred text, with capitals, no suggestions, no personalised learning and no
 * autofill.
 */
package com.norrimex.app

import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

object PreparationCodeInput {
  fun configure(field: EditText) {
    field.hint = "ABC234"
    field.contentDescription =
      "Одноразовый код оборудования, 6 букв и цифр"
    field.isSingleLine = true
    field.inputType = InputType.TYPE_CLASS_TEXT or
      InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
      InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    field.imeOptions = EditorInfo.IME_ACTION_DONE or
      EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
    field.typeface = Typeface.MONOSPACE
    field.textSize = 32f
    field.gravity = Gravity.CENTER
    field.letterSpacing = 0.12f
    // Filters run in order: the custom filter checks the uppercase form of each character, AllCaps
    // then converts lowercase input, and LengthFilter stops at six.
    field.filters = arrayOf(
      // Rejects the whole edit if any character is outside the ASCII code alphabet.
      InputFilter { source, start, end, _, _, _ ->
        var allowed = true
        for (index in start until end) {
          val value = Character.toUpperCase(source[index])
          // The ASCII test also refuses non-ASCII characters whose uppercase form falls inside the
          // alphabet.
          if (value !in PreparationProtocol.CODE_ALPHABET || source[index].code >= 128) {
            allowed = false
            break
          }
        }
        if (allowed) null else ""
      },
      InputFilter.AllCaps(),
      InputFilter.LengthFilter(6),
    )
    // importantForAutofill exists from API 26, hence the version guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      field.importantForAutofill =
        View.IMPORTANT_FOR_AUTOFILL_NO
    }
  }
}
