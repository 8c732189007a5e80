/*
 * Row holder that moves a shared banner AdView into its own container and, when asked, starts a
 * fresh banner load on it.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.rennonix.dating.Ads;
import com.rennonix.dating.R;

public class AdViewHolder extends RecyclerView.ViewHolder {

    private ViewGroup container;

    public AdViewHolder(View view) {
        super(view);
        container = (ViewGroup) view.findViewById(R.id.layout);
    }

    /**
     * Clearing the container first leaves this row holding only the given AdView. With reload
     * false, the AdView keeps whatever it already shows; with reload true, rotateNext is handed to
     * Ads.loadBannerWithCallback.
     */
    public void attachAd(AdView view, Context ctx, boolean reload, Runnable rotateNext) {
        container.removeAllViews();
        // an AdView can only have one parent, so detach it from the previous holder first
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            vg.removeView(view);
        }
        container.addView(view);

        if (reload) {
            Ads.loadBannerWithCallback(view, ctx, rotateNext);
        }
    }
}
