/*
 * Shows one tip message, chosen from the AtLicense state when the view is built, as a page of the
 * transformer's pager. When the pager selects this page, onPageSelected re-initializes the
 * MessageHandlerProxy singleton with null. Key events are left unconsumed, and back presses are
 * always reported as handled.
 */
package com.telvolia.iServices.PSClient.page.setup;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.controller.MessageHandlerProxy;
import com.telvolia.iServices.PSClient.page.transformer.TransformerFragment;
import com.telvolia.iServices.PSClient.utils.MLog;

import imm.utils.AtLicense;

/**
 * This fragment shows the imm license info.
 */
public class ImmLicenceFailFragment extends Fragment implements TransformerFragment.PageActionListener {
    /**
     * The hex instance hash in the tag tells apart log lines from different instances of this
     * fragment.
     */
    private final String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());
    private static final MLog Log = new MLog(true);

    public static ImmLicenceFailFragment newInstance() {
        ImmLicenceFailFragment fragment = new ImmLicenceFailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public interface ActionListener {
    }

    public ImmLicenceFailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_imm_licence_fail, container, false);

        // initViewIDs must run first, because initViews writes to mClientLicenceTips, which stays
        // null until the lookup assigns it.
        initViewIDs(view);
        initViews();

        return view;
    }

    @Override
    public void onPageSelected() {
        MessageHandlerProxy.getInstance().initialize(null);
    }

    @Override
    public void onPageLeft() {
        //nothing to do
    }

    private ActionListener mActionListener;
    private TextView mClientLicenceTips;

    /**
     * TransformerFragment passes null here, so pages it creates keep mActionListener null.
     */
    public void setActionListener(ActionListener l) {
        mActionListener = l;
    }

    private void initViewIDs(View view) {
        mClientLicenceTips = (TextView) view.findViewById(R.id.client_licence_tips);
    }

    private void initViews() {
        // The licence is read only once, when the view is created, so the text is not refreshed if
        // the licence changes while the view is alive.
        AtLicense licence = AtLicense.getInstance();

        // pick the tip text by the licence file state
        if(licence.hasLicenseFile() && licence.isLicenseValid()) {
            mClientLicenceTips.setText(getString(R.string.imm_licence_fail_message_0001));
        } else {
            // Reached when the file is missing or the licence is invalid; message 0001 needs both
            // checks to pass.
            mClientLicenceTips.setText(getString(R.string.imm_licence_fail_message_0003));
        }
    }

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false leaves every key event unconsumed, so
        // TransformerFragment.dispatchKeyEvent also returns false while this page is current.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Always true, so TransformerFragment.onBackPressed reports the back press as handled
        // while this page is current.
        return true;    //disabled
    }

}
