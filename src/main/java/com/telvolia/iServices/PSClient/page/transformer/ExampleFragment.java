package com.telvolia.iServices.PSClient.page.transformer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.telvolia.iServices.PSClient.R;

/**
 * A demo page in one colour with its title; "Next" moves on to the next demo page.
 */
public class ExampleFragment extends Fragment {

    public interface ActionListener {
        void onClickNext();
    }

    private static final String ARG_COLOR = "color";
    private static final String ARG_TITLE = "title";

    private ActionListener mActionListener;

    public static ExampleFragment newInstance(int argbColor, String title) {
        ExampleFragment fragment = new ExampleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLOR, argbColor);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(requireArguments().getInt(ARG_COLOR));

        TextView title = new TextView(inflater.getContext());
        title.setText(requireArguments().getString(ARG_TITLE));
        title.setTextColor(Color.WHITE);
        title.setTextSize(32);
        layout.addView(title);

        Button next = new Button(inflater.getContext());
        next.setText(R.string.example_button_next);
        next.setOnClickListener(v -> {
            if (mActionListener != null) mActionListener.onClickNext();
        });
        layout.addView(next);
        return layout;
    }
}
