/*
 * Shows a slideshow in a ViewSwitcher, one item of a media list at a time. getInstance packs the
 * slide duration, animation and random flag into the arguments, and onAttach unpacks them before
 * the view exists. onCreateView sets the switcher's in and out animations from that choice.
 * setData supplies the list, and onResume installs the view factory, whose makeView picks the next
 * index either in order or at random.
 */
package com.zaldavio.lightspeed.slideshow;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.mediahandlers.MediaArrayList;

import java.util.Random;

public class SlideshowFragment extends Fragment {

    /**
     * Argument keys written by getInstance and read back in onAttach.
     */
    private static final String EXTRA_ANIMATION = "extra_animation";
    private static final String EXTRA_RANDOM = "extra_random";
    private static final String EXTRA_SLIDE_DURATION = "extra_slide_duration";
    private Animation animation;
    private ImageView currentImageView;
    private MediaArrayList data;
    private ImageView nextImageView;
    private int position;
    private Random random;
    private boolean randomize;
    private int slideDuration;
    private ViewSwitcher viewSwitcher;

    public static SlideshowFragment getInstance(final int slideDuration,
                                                final Animation animation, final boolean random) {
        final SlideshowFragment slideshowFragment = new SlideshowFragment();

        final Bundle args = new Bundle();
        args.putInt(EXTRA_SLIDE_DURATION, slideDuration);
        // The animation is stored by its enum name so onAttach can rebuild it with
        // Animation.valueOf.
        args.putString(EXTRA_ANIMATION, animation.name());
        args.putBoolean(EXTRA_RANDOM, random);
        slideshowFragment.setArguments(args);
        return slideshowFragment;
    }

    /**
     * Each call moves position to the next item and looks that item up in data.
     */
    ViewSwitcher.ViewFactory viewFactory = new ViewSwitcher.ViewFactory() {

        @Override
        public View makeView() {
            int nextPosition;
            if (randomize) {
                // Redraws until the index differs from the current one, unless there is only one
                // item. Empty data makes nextInt throw.
                do {
                    nextPosition = random.nextInt(data.size());
                } while (position == nextPosition && data.size() > 1);
            } else {
                // In-order stepping wraps around: with position 4 and 5 items, (4 + 1) % 5 gives
                // 0. Empty data throws ArithmeticException here.
                nextPosition = (position + 1) % data.size();
            }
            data.get(nextPosition);
            // Saving the index lets the next call step on from it, or lets the random branch avoid
            // repeating it.
            position = nextPosition;
            return null;

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_slideshow,
                container, false);
        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.switcher);
        currentImageView = (ImageView) view.findViewById(R.id.first);
        nextImageView = (ImageView) view.findViewById(R.id.second);

        // animation is already set because onAttach runs before onCreateView; any value besides
        // Slide and Fade leaves the switcher's animations untouched.
        switch (animation) {
            case Slide:
                viewSwitcher.setInAnimation(getActivity(),
                        R.anim.slide_in_right);
                viewSwitcher.setOutAnimation(getActivity(),
                        R.anim.slide_out_left);
                break;

            case Fade:
                viewSwitcher.setInAnimation(getActivity(), R.anim.fade_in);
                viewSwitcher.setOutAnimation(getActivity(), R.anim.fade_out);
                break;
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The factory is installed only on resume, so setData must be called first, since makeView
        // reads data.
        viewSwitcher.setFactory(viewFactory);
        viewSwitcher.showNext();
    }

    public void setData(final MediaArrayList data) {
        this.data = data;
    }

    @Override
    public void onAttach(Activity activity) {
        final Bundle arguments = getArguments();
        slideDuration = arguments.getInt(EXTRA_SLIDE_DURATION);
        animation = Animation.valueOf(arguments.getString(EXTRA_ANIMATION));
        randomize = arguments.getBoolean(EXTRA_RANDOM);
        // random is created only when randomize is set, and only the random branch of makeView
        // uses it.
        if (randomize) {
            random = new Random(System.currentTimeMillis());
        }
        // The arguments are read before super.onAttach runs.
        super.onAttach(activity);
    }

    public enum Animation {
        Slide, Fade
    }

}
