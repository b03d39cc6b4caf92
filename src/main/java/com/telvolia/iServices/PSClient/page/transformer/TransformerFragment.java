/*
 * Hosts a fixed ViewPager of setup and program pages and switches between them on request. Callers
 * pick a page through transform(TYPE, ...), which maps the enum to a pager index, while page
 * fragments move the pager themselves through listener objects that call the private index-based
 * transform overloads. A nested adapter creates the page fragments. As the pager's page-change
 * listener, the same adapter also picks which page fragment receives key events, back presses and
 * page left/selected calls. Other page callbacks are forwarded to the owner's ActionListener and
 * dropped while none is set.
 */
package com.telvolia.iServices.PSClient.page.transformer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telvolia.iServices.PSClient.MainActivity;
import com.telvolia.iServices.PSClient.R;
import com.telvolia.iServices.PSClient.page.program.FarmFragment;
import com.telvolia.iServices.PSClient.page.setup.ImmClientConfigFragment;
import com.telvolia.iServices.PSClient.page.setup.ImmLicenceConfigFragment;
import com.telvolia.iServices.PSClient.page.setup.ImmLicenceFailFragment;
import com.telvolia.iServices.PSClient.page.setup.ImmSVRegistrationFragment;
import com.telvolia.iServices.PSClient.utils.MLog;

/**
 * This fragment hosts the setup and program pages in a ViewPager.
 */
public class TransformerFragment extends Fragment
        implements MainActivity.PageActionListener
{
    private final String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());
    private static final MLog Log = new MLog(true);

    public static TransformerFragment newInstance() {
        TransformerFragment fragment = new TransformerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public interface ActionListener {
        void onLicenceCheck();
        void onSetupDrawer();
        void onPlayProgram(String url, String file);
        void onStopProgram(String url, String file);
        void onHideSystemUI();
    }
    /**
     * Each call into mListener is guarded by a null check, so page events that arrive before
     * setActionListener are dropped.
     */
    private ActionListener mListener;

    public enum TYPE {
        NONE,
        EXAMPLE,
        IMM_LICENCE_CONFIG,
        IMM_LICENCE_FAIL,
        IMM_SV_REGISTRATION,
        IMM_CLIENT_CONFIG,
        PROGRAMS
    }
    /**
     * Set only by the public transform; the pager index computed from it is what actually selects
     * the page.
     */
    private TYPE mType = TYPE.NONE;
    private TBundle mTBundle = null;

    public TransformerFragment() {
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
        View view = inflater.inflate(R.layout.fragment_transformer, container, false);

        // Order matters: initViews uses mViewPager, which initViewIDs assigns.
        initViewIDs(view);
        initViews();

        return view;
    }

    public void setActionListener(ActionListener l) {
        mListener = l;
    }

    public void transform(TYPE type, boolean animation) {
        transform(type, null, animation);
    }

    /**
     * The private constructor lets only code inside TransformerFragment create a TBundle, and as
     * an inner class each instance belongs to a TransformerFragment.
     */
    public class TBundle {
        private TBundle() {
        }
    }

    /**
     * Maps the type to an even pager index and moves the pager; TYPE.NONE keeps index 0. For
     * example, IMM_SV_REGISTRATION gives 12. mViewPager is assigned only in onCreateView, so this
     * must not be called before the view exists.
     */
    public void transform(TYPE type, TBundle bundle, boolean animation) {
        Log.d(TAG, "transform(): type=" + type + ", " + bundle + ", animation=" + animation);

        mType = type;
        mTBundle = bundle;

        int page = 0;
        if(mType == TYPE.EXAMPLE) {
            page = SectionsPagerAdapter.PAGE_EXAMPLE_01;
        } else if(mType == TYPE.IMM_LICENCE_CONFIG) {
            page = SectionsPagerAdapter.PAGE_IMM_LICENCE_CONFIG;
        } else if(mType == TYPE.IMM_LICENCE_FAIL) {
            page = SectionsPagerAdapter.PAGE_IMM_LICENCE_FAIL;
        } else if(mType == TYPE.IMM_SV_REGISTRATION) {
            page = SectionsPagerAdapter.PAGE_IMM_SV_REGISTRATION;
        } else if(mType == TYPE.IMM_CLIENT_CONFIG) {
            page = SectionsPagerAdapter.PAGE_IMM_CLIENT_CONFIG;
        } else if(mType == TYPE.PROGRAMS) {
            page = SectionsPagerAdapter.PAGE_PROGRAMS;
        }

        // ViewPager then calls the adapter's onPageSelected for the new index.
        mViewPager.setCurrentItem(page, animation);
    }

    /**
     * The page listeners use these index-based overloads with adapter constants; unlike the enum
     * version they leave mType unchanged.
     */
    private void transform(int page, boolean animation) {
        transform(page, null, animation);
    }

    private void transform(int page, TBundle bundle, boolean animation) {
        Log.d(TAG, "transform(): page=" + page + ", " + bundle + ", animation=" + animation);

        mTBundle = bundle;
        mViewPager.setCurrentItem(page, animation);
    }

    private SectionsPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private PageActionListener mPageActionListener;
    /**
     * Records the last onPageSelected or onPageLeft received through
     * MainActivity.PageActionListener.
     */
    private boolean mTransformerSelected = false;

    private void initViewIDs(View view) {
        mViewPager = (ViewPager) view.findViewById(R.id.transformerContainer);
    }

    private void initViews() {
        // The child fragment manager is used because the page fragments are nested inside this
        // fragment.
        FragmentManager fragmentManager = getChildFragmentManager();
        mPagerAdapter = new SectionsPagerAdapter(fragmentManager);
        mViewPager.setAdapter(mPagerAdapter);
        // The adapter is also the page-change listener, so its onPageSelected runs on every page
        // switch.
        mViewPager.addOnPageChangeListener(mPagerAdapter);
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment
     * corresponding to one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentStatePagerAdapter
            implements ViewPager.OnPageChangeListener
    {
        /**
         * Shares the value 0 with PAGE_NONE, so onPageSelected's transition test matches only
         * index 0.
         */
        public static final int PAGE_TRANSITION = 0;

        public static final int PAGE_NONE = 0;

        /**
         * Content pages use even indices. Position 0 and the odd indices between content pages
         * fall to getItem's default branch, which builds a TransitionFragment.
         */
        public static final int PAGE_EXAMPLE_01 = 2;
        public static final int PAGE_EXAMPLE_02 = 4;
        public static final int PAGE_EXAMPLE_03 = 6;

        public static final int PAGE_IMM_LICENCE_CONFIG = 8;
        public static final int PAGE_IMM_LICENCE_FAIL = 10;
        public static final int PAGE_IMM_SV_REGISTRATION = 12;
        public static final int PAGE_IMM_CLIENT_CONFIG = 14;

        public static final int PAGE_PROGRAMS = 16;

        /**
         * Only its length is read, by getCount: 17 entries give positions 0 to 16, so
         * PAGE_PROGRAMS is last.
         */
        private final int[] mPages = {
            PAGE_NONE, PAGE_TRANSITION,
            PAGE_EXAMPLE_01, PAGE_TRANSITION,
            PAGE_EXAMPLE_02, PAGE_TRANSITION,
            PAGE_EXAMPLE_03, PAGE_TRANSITION,
            PAGE_IMM_LICENCE_CONFIG, PAGE_TRANSITION,
            PAGE_IMM_LICENCE_FAIL, PAGE_TRANSITION,
            PAGE_IMM_SV_REGISTRATION, PAGE_TRANSITION,
            PAGE_IMM_CLIENT_CONFIG, PAGE_TRANSITION,
            PAGE_PROGRAMS
        };//---sync names---//

        /**
         * Indexed by pager position in getPageTitle and in the onPageSelected log, so it needs at
         * least as many entries as mPages or those calls throw ArrayIndexOutOfBoundsException.
         */
        private final String[] mTitles = {
            "PAGE_NONE", "",
            "PAGE_EXAMPLE_01", "",
            "PAGE_EXAMPLE_02", "",
            "PAGE_EXAMPLE_03", "",
            "PAGE_IMM_LICENCE_CONFIG", "",
            "PAGE_IMM_LICENCE_FAIL", "",
            "PAGE_IMM_SV_REGISTRATION", "",
            "PAGE_IMM_CLIENT_CONFIG", "",
            "PAGE_PROGRAMS"
        };//---sync pages---//

        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentStatePagerAdapter drops the fragment but keeps its saved state, so a later visit
         * to that position calls getItem again.
         */
        @Override
        public void destroyItem(final ViewGroup container, int position, final Object object) {
            Log.w(TAG, "destroyItem(): " + position +" @ "+ object);
            super.destroyItem(container, position, object);
        }

        /**
         * Each content case builds a fresh fragment, attaches a listener that calls back into this
         * TransformerFragment, and records it in mSelectedFragment; transition positions leave
         * mSelectedFragment alone. Because content pages sit between transition positions,
         * creating a content page's neighbours never replaces mSelectedFragment.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fra = null;
            switch (position) {
                case PAGE_EXAMPLE_01:
                    ExampleFragment redFa = ExampleFragment.newInstance(0xA0FF0000, "Red Fragment");
                    // The example pages form a loop: 2 leads to 4, 4 to 6 and 6 back to 2.
                    redFa.setActionListener(new ExampleActionListener(PAGE_EXAMPLE_02));
                    mSelectedFragment = fra = redFa;
                    break;
                case PAGE_EXAMPLE_02:
                    ExampleFragment greenFa = ExampleFragment.newInstance(0xA000FF00, "Green Fragment");
                    greenFa.setActionListener(new ExampleActionListener(PAGE_EXAMPLE_03));
                    mSelectedFragment = fra = greenFa;
                    break;
                case PAGE_EXAMPLE_03:
                    ExampleFragment blueFa = ExampleFragment.newInstance(0xA00000FF, "Blue Fragment");
                    blueFa.setActionListener(new ExampleActionListener(PAGE_EXAMPLE_01));
                    mSelectedFragment = fra = blueFa;
                    break;
                case PAGE_IMM_LICENCE_CONFIG:
                    ImmLicenceConfigFragment immLicenceConfig = ImmLicenceConfigFragment.newInstance();
                    immLicenceConfig.setActionListener(new ImmLicenceConfigListener());
                    mSelectedFragment = fra = immLicenceConfig;
                    break;
                case PAGE_IMM_LICENCE_FAIL:
                    ImmLicenceFailFragment immLicenceFail = ImmLicenceFailFragment.newInstance();
                    // Passes null, so the licence-fail page gets no action listener.
                    immLicenceFail.setActionListener(null);
                    mSelectedFragment = fra = immLicenceFail;
                    break;
                case PAGE_IMM_SV_REGISTRATION:
                    ImmSVRegistrationFragment svRegistration = ImmSVRegistrationFragment.newInstance();
                    svRegistration.setActionListener(new SVRegistrationActionListener());
                    mSelectedFragment = fra = svRegistration;
                    break;
                case PAGE_IMM_CLIENT_CONFIG:
                    ImmClientConfigFragment clientConfigFragment = ImmClientConfigFragment.newInstance();
                    clientConfigFragment.setActionListener(new ImmClientConfigListener());
                    mSelectedFragment = fra = clientConfigFragment;
                    break;
                case PAGE_PROGRAMS:
                    FarmFragment programsFa = FarmFragment.newInstance();
                    programsFa.setActionListener(new ProgramsActionListener());
                    mSelectedFragment = fra = programsFa;
                    break;
                default:
                    fra = TransitionFragment.newInstance();
            }
            Log.d(TAG, "getItem("+position+"): " + fra);
            return fra;
        }

        @Override
        public int getCount() {
            return mPages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // For example, position 8 gives "[8]PAGE_IMM_LICENCE_CONFIG".
            return "[" + position + "]" + mTitles[position];
        }

        /**
         * Holds the most recently created content fragment; onPageSelected makes it the page
         * listener if it implements PageActionListener.
         */
        private Fragment mSelectedFragment = null;
        private int lastPosition = 0; // for debug use

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * The current listener gets onPageLeft before the new one is chosen, and the new one then
         * gets onPageSelected, so each switch reports left before selected. For example, selecting
         * position 0 leaves no listener, so dispatchKeyEvent and onBackPressed below return false.
         */
        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected(): " + mTitles[lastPosition] + " >> " + mTitles[position]);
            if(mPageActionListener != null) {
                mPageActionListener.onPageLeft();
            }

            // Position 0 has no content fragment, so the stored reference is dropped before the
            // listener is chosen.
            if(position == SectionsPagerAdapter.PAGE_TRANSITION) {
                mSelectedFragment = null;
            }
            // A fragment that does not implement PageActionListener leaves no listener, which
            // stops key and back forwarding until another page is selected.
            setPageActionListener((position != SectionsPagerAdapter.PAGE_TRANSITION && mSelectedFragment instanceof PageActionListener) ? (PageActionListener)mSelectedFragment : null);

            if(mPageActionListener != null) {
                mPageActionListener.onPageSelected();
            }

            this.lastPosition = position;
        }
    }

    private void setPageActionListener(PageActionListener l) {
        mPageActionListener = l;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returns false when no page listener is set, otherwise whatever the current page returns.
        return mPageActionListener != null && mPageActionListener.dispatchKeyEvent(event);
    }

    @Override
    public boolean onBackPressed() {
        // Same rule as dispatchKeyEvent; for example, it is always true while the licence-fail
        // page is the listener.
        return mPageActionListener != null && mPageActionListener.onBackPressed();
    }

    /**
     * Page fragments implement this to receive key events, back presses and page left/selected
     * calls; the adapter attaches only the selected page.
     */
    public interface PageActionListener {
        boolean dispatchKeyEvent(KeyEvent event);
        boolean onBackPressed();
        void onPageLeft();
        void onPageSelected();
    }

    @Override
    public void onPageLeft() {
        mTransformerSelected = false;
    }

    @Override
    public void onPageSelected() {
        mTransformerSelected = true;
    }

    /**
     * Holds a target index fixed at creation and moves there with animation on each click.
     */
    private class ExampleActionListener implements ExampleFragment.ActionListener {
        private int mNextPage;
        private ExampleActionListener(int nextPage) {
            mNextPage = nextPage;
        }
        @Override
        public void onClickNext() {
            transform(mNextPage, true);
        }
    }

    /**
     * Licence checks and system-UI requests go to the owner; a valid licence moves to the programs
     * page (16), and client setup moves to index 14.
     */
    private class ImmLicenceConfigListener implements ImmLicenceConfigFragment.ActionListener {
        @Override
        public void onLicenceCheck() {
            if(mListener != null) {
                mListener.onLicenceCheck();
            }
        }

        @Override
        public void onLicenceValid() {
            transform(SectionsPagerAdapter.PAGE_PROGRAMS, true);
        }

        @Override
        public void onGotoSetupClient() {
            transform(SectionsPagerAdapter.PAGE_IMM_CLIENT_CONFIG, true);
        }

        @Override
        public void onHideSystemUI() {
            if(mListener != null) {
                mListener.onHideSystemUI();
            }
        }
    }

    /**
     * Only forwards to the owner and never moves the pager itself.
     */
    private class ImmClientConfigListener implements ImmClientConfigFragment.ActionListener {
        @Override
        public void onLicenceCheck() {
            if(mListener != null) {
                mListener.onLicenceCheck();
            }
        }

        @Override
        public void onHideSystemUI() {
            if(mListener != null) {
                mListener.onHideSystemUI();
            }
        }

        @Override
        public void onSetupDrawer() {
            if(mListener != null) {
                mListener.onSetupDrawer();
            }
        }
    }

    /**
     * Leaving the registration page triggers the owner's licence check instead of a page change
     * here.
     */
    private class SVRegistrationActionListener implements ImmSVRegistrationFragment.ActionListener {
        @Override
        public void onLeave() {
            if(mListener != null) {
                mListener.onLicenceCheck();
            }
        }

        @Override
        public void onHideSystemUI() {
            if(mListener != null) {
                mListener.onHideSystemUI();
            }
        }
    }

    /**
     * Forwards both string arguments to the owner unchanged and in the same order.
     */
    private class ProgramsActionListener implements FarmFragment.ActionListener {
        @Override
        public void onPlayProgram(String programName, String installDir) {
            if(mListener != null) {
                mListener.onPlayProgram(programName, installDir);
            }
        }

        @Override
        public void onStopProgram(String packageName, String className) {
            if(mListener != null) {
                mListener.onStopProgram(packageName, className);
            }
        }

        @Override
        public void onHideSystemUI() {
            if(mListener != null) {
                mListener.onHideSystemUI();
            }
        }
    }

}
