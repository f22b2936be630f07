/*
 * One slide of a tutorial. The creator fills in a title, text, optional button text and thirteen
 * drawable resource ids through setters, and onCreateView copies them into the slide's layout. The
 * button is shown only when its text is non-empty, and its click is passed on to the hosting
 * activity if that activity is a View.OnClickListener. The values live only in fields, not in the
 * arguments Bundle, so a fragment rebuilt by the framework through the no-argument constructor
 * gets null strings and 0 for every image.
 */
package com.draviria.apple1.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.apple1.phone.R;

public class TutorialSliderFragment extends Fragment implements View.OnClickListener {

    /**
     * Null until set. A null or empty buttonText hides the button in onCreateView.
     */
    private String title;
    private String text;
    private String buttonText;
    /**
     * Each image field holds a drawable resource id fed to exactly one ImageView in onCreateView;
     * it stays 0 if its setter is never called.
     */
    private int startMainImage;
    private int midMainImage;
    private int endMainImage;
    private int listOneImage;
    private int listTwoImage;
    private int listThreeImage;
    private int listFourImage;
    private int startPhoneImage;
    private int midPhoneImage;
    private int endPhoneImage;
    private int channelImage;

    /**
     * Returns an empty slide; the setters must be called before the view is created for any value
     * to show.
     */
    public static TutorialSliderFragment newInstance() {
        return new TutorialSliderFragment();
    }

    public TutorialSliderFragment() {
    }

    /**
     * Each setter only stores its value, which reaches the screen the next time onCreateView runs;
     * a view that already exists is not updated.
     */
    public void setStartMainImage(int s) {
        this.startMainImage = s;
    }

    public void setTitle(String s) {
        this.title = s;
    }

    public void setMidMainImage(int s) {
        this.midMainImage = s;
    }

    public void setText(String s) {
        this.text = s;
    }

    public void setEndMainImage(int s) {
        this.endMainImage = s;
    }

    public void setButtonText(String s) {
        this.buttonText = s;
    }

    public void setStartPhoneImage(int s) {
        this.startPhoneImage = s;
    }

    public void setMidPhoneImage(int s) {
        this.midPhoneImage = s;
    }

    public void setEndPhoneImage(int s) {
        this.endPhoneImage = s;
    }

    public void setListOneImage(int s) {
        this.listOneImage = s;
    }

    public void setListTwoImage(int s) {
        this.listTwoImage = s;
    }

    public void setListThreeImage(int s) {
        this.listThreeImage = s;
    }

    public void setListFourImage(int s) {
        this.listFourImage = s;
    }

    public void setChannelImage(int s) {
        this.channelImage = s;
    }

    /**
     * The same view is passed on, so the activity sees the id R.id.tutorial_button and can tell
     * this click apart from others.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tutorial_button:
                FragmentActivity activity = getActivity();
                // If the hosting activity does not implement View.OnClickListener, the click is
                // ignored.
                if (activity instanceof View.OnClickListener) {
                    ((View.OnClickListener) activity).onClick(view);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.tutorial_slider_fragment, container, false);
        ((TextView) rootView.findViewById(R.id.tutorial_title)).setText(title);

        ((TextView) rootView.findViewById(R.id.tutorial_text)).setText(text);
        ((ImageView) rootView.findViewById(R.id.tutorial_start_main_image)).setImageResource(startMainImage);
        ((ImageView) rootView.findViewById(R.id.tutorial_mid_main_image)).setImageResource(midMainImage);
        ((ImageView) rootView.findViewById(R.id.tutorial_end_main_image)).setImageResource(endMainImage);
        ((ImageView) rootView.findViewById(R.id.tutorial_list_one)).setImageResource(listOneImage);
        ((ImageView) rootView.findViewById(R.id.tutorial_list_two)).setImageResource(listTwoImage);
        ((ImageView) rootView.findViewById(R.id.tutorial_list_three)).setImageResource(listThreeImage);
        ((ImageView) rootView.findViewById(R.id.tutorial_list_four)).setImageResource(listFourImage);
        ((ImageView) rootView.findViewById(R.id.tutorial_start_phone_image)).setImageResource(startPhoneImage);
        ((ImageView) rootView.findViewById(R.id.tutorial_mid_phone_image)).setImageResource(midPhoneImage);
        ((ImageView) rootView.findViewById(R.id.tutorial_end_phone_image)).setImageResource(endPhoneImage);
        ((ImageView) rootView.findViewById(R.id.tutorial_channel_image)).setImageResource(channelImage);

        Button button = (Button) rootView.findViewById(R.id.tutorial_button);
        // TextUtils.isEmpty treats both null and "" as empty, so either one hides the button.
        if (TextUtils.isEmpty(buttonText)) {
            button.setVisibility(View.GONE);
        } else {
            // The button is made visible and the click listener attached only on this branch, so a
            // hidden button never has a listener.
            button.setVisibility(View.VISIBLE);
            button.setText(buttonText);
            button.setOnClickListener(this);
        }
        return rootView;
    }
}
