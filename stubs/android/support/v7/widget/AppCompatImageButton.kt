// Stand-in for the support library's AppCompatImageButton (com.android.support:appcompat-v7), served
// only as an AAR whose resources these machines can't merge: a plain ImageButton.
package android.support.v7.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton

open class AppCompatImageButton : ImageButton {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
}
