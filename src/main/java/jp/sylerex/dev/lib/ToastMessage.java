/*
 * Shows Android toasts through Unity's current activity, keeping one on screen: each new display
 * cancels the previous toast, and DestroyToast cancels it on demand.
 */
package jp.sylerex.dev.lib;

import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public final class ToastMessage {
    Toast displayedToast = null;
    
    public void Display(String text, int bottomMargin, boolean isLong) {
        // Cancel the earlier toast so a new message replaces it instead of waiting behind it.
        if (this.displayedToast != null) {
            this.displayedToast.cancel();
            this.displayedToast = null;
        }
        
        Toast t = Toast.makeText(
            UnityPlayer.currentActivity.getApplicationContext(),
            text,
            isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT
        );
        // bottomMargin becomes the vertical offset from the bottom edge.
        t.setGravity(Gravity.BOTTOM, 0, bottomMargin);
        t.show();
        
        this.displayedToast = t;
    }
    
    public void DestroyToast() {
        if (this.displayedToast != null) {
            this.displayedToast.cancel();
            this.displayedToast = null;
        }
    }
}
