package com.quaravex.nitro.templates;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * An empty {@link Fragment}. Its view is a plain container, where for example a LoadingIndicator
 * is shown.
 */
public class BlankFragment extends Fragment {

    private FrameLayout mContainer;

    public BlankFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = new FrameLayout(inflater.getContext());
        return mContainer;
    }

    /**
     * The fragment's view, or null before onCreateView.
     */
    public View getContainer() {
        return mContainer;
    }
}
