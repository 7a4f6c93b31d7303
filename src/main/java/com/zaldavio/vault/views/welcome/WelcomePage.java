/*
 * A first wizard page showing terms whose links can be opened. On the first visit it relabels the
 * pager's next button to "Accept". Accepting enables the next step and advances the pager, then
 * restores the saved label and swaps in a listener that only advances. The setup flag keeps this
 * relabeling to one time.
 */
package com.zaldavio.vault.views.welcome;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.views.FancyPagerScreen;

public class WelcomePage implements FancyPagerScreen.PrettyPage {

    private boolean setup = false;

    @Override
    public int getBackgroundColor(Context context) {
        return android.R.color.black;
    }

    @Override
    public View getView(Activity context, ViewGroup container) {
        final ViewGroup root = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.fragment_welcome, container, false);
        TextView terms = (TextView) root.findViewById(R.id.terms);
        // LinkMovementMethod lets links in the terms text respond to taps.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        return root;
    }

    @Override
    public void onPagedTo(final FancyPagerScreen fancyPagerScreen) {
        if (!setup) {
            // The current label is kept so it can be restored after acceptance; the cast requires
            // the button text to be a String.
            final String nextString = (String) fancyPagerScreen.next.getText();
            fancyPagerScreen.next.setText("Accept");
            fancyPagerScreen.next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fancyPagerScreen.enableNextStep();
                    fancyPagerScreen.pager.setCurrentItem(fancyPagerScreen.pager.getCurrentItem() + 1);
                    fancyPagerScreen.next.setText(nextString);
                    // After acceptance, later clicks only advance one page and do not call
                    // enableNextStep again.
                    fancyPagerScreen.next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fancyPagerScreen.pager.setCurrentItem(fancyPagerScreen.pager.getCurrentItem() + 1);
                        }
                    });
                }
            });
            setup = true;
        }
        // Forward controls are shown on each visit, whatever the setup flag is.
        fancyPagerScreen.forwardControls.setVisibility(View.VISIBLE);
    }
}
