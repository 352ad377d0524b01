/*
 * Makes a text field for a style; each is a PixiTextField.
 */
package app.font

import app.text.PixiTextField

object TextFieldFactory {
    fun create(style: TextStyle): TextField = PixiTextField(style)
}
