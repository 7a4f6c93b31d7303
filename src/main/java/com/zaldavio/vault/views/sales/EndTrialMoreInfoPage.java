/*
 * Supplies one pager page that offers the backup subscription after a trial ends. getView inflates
 * the page and wires the upgrade button to start a purchase through the store and the decline
 * button to a toast. It also tags the root view with a transformer that slides the upgrade button
 * as the page scrolls. The hosting activity must implement BillingResultObserver, because the
 * purchase call casts it to that type.
 */
package com.zaldavio.vault.views.sales;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.zaldavio.lightspeed.R;
import com.zaldavio.store.BillingResultObserver;
import com.zaldavio.store.Store;
import com.zaldavio.tagmanger.TagManagerHelper;
import com.zaldavio.vault.views.FancyPagerScreen;

public class EndTrialMoreInfoPage implements FancyPagerScreen.PrettyPage {
    @Override public int getBackgroundColor(Context context) {
        return android.R.color.holo_purple;
    }

    @Override public View getView(final Activity context, ViewGroup viewGroup) {
        View view =
                LayoutInflater.from(context).inflate(R.layout.view_end_trial_upgrade_more_info,
                        viewGroup, false);
        Button upgrade = (Button) view.findViewById(R.id.upgrade);
        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Store.buyItem(context, TagManagerHelper.getSubscriptionItem(), "",
                        (BillingResultObserver) context);
            }
        });
        view.findViewById(R.id.no_thanks).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Toast.makeText(context, "too bad", Toast.LENGTH_LONG).show();
            }
        });
        view.setTag(new FancyPagerScreen.Transformer() {
            @Override public void transform(float position) {
                // The offset is proportional to the scroll position: on a 1200-pixel-wide page at
                // position 0.6, the button moves 1200 × 0.6 / 1.2 = 600 pixels.
                upgrade.setTranslationX(view.getWidth() * position / 1.2f);
            }
        });
        return view;
    }

    @Override public void onPagedTo(FancyPagerScreen fancyPagerScreen) {

    }
}
