// Stand-in for the Mintegral SDK's AdChoices view (the SDK is its vendor's and can't be had here):
// a plain view that draws no icon.
package com.mbridge.msdk.widget

import android.content.Context
import android.view.View
import com.mbridge.msdk.out.Campaign

class MBAdChoice(context: Context) : View(context) {
    fun setCampaign(campaign: Campaign) {}
}
