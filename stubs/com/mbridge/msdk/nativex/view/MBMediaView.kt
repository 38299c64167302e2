// Stand-in for the Mintegral SDK's video media view (the SDK is its vendor's and can't be had here):
// a plain view that plays nothing.
package com.mbridge.msdk.nativex.view

import android.content.Context
import android.widget.FrameLayout

class MBMediaView(context: Context) : FrameLayout(context)
