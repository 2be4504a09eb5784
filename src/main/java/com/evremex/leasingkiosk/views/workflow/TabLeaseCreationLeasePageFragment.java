/*
 * Shows one lease page as a bitmap fitted to the left pane and overlays a sign button for each
 * token on that page, turning PDF point coordinates on a 612 by 792 page with a bottom-left origin
 * into pixels using the pane width. The root fragment supplies the tokens and the stored signature
 * and initials data, and the parent fragment hears about each signed token or is asked to show the
 * signature popup. The root, parent and page-image setters must run before the view is created,
 * because onActivityCreated and the click handler use them directly. updateLeaseDocTokens rebuilds
 * the overlay from scratch, and the decoded signature and initials bitmaps are held in fields
 * until the view is destroyed.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dataclasses.LeaseDocImage;
import com.evremex.leasingkiosk.database.dataclasses.LeaseDocToken;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.Formatter;

import java.util.Calendar;

/**
 * {@link Fragment} that to display the corresponding lease image bitmap, user can
 * sign the lease here.
 *
 */
public class TabLeaseCreationLeasePageFragment extends Fragment implements BackKeyListener {
    /**
     * Page size in points that the scale factor is based on: the pixel scale is the left pane
     * width divided by PDF_WIDTH, and PDF_HEIGHT flips y coordinates.
     */
    private final static double PDF_WIDTH = 612.0;
    private final static double PDF_HEIGHT = 792.0;
    /**
     * The page shown here; its page number picks which tokens from the root fragment's list are
     * drawn.
     */
    private LeaseDocImage mLeaseDocImage = null;
    private WorkflowRootFragment mRootFragment;
    /**
     * Decoded bitmaps shared by every token view on this page; both stay null until
     * decodeSignatures runs.
     */
    private Bitmap mSignature = null;
    private Bitmap mInitials = null;
    private TabLeaseCreationFragment mParentFragment;

    void setRootFragment(WorkflowRootFragment rootFragment) {
        mRootFragment = rootFragment;
    }

    void setParentFragment(TabLeaseCreationFragment fragment) {
        mParentFragment = fragment;
    }

    void setLeaseDocImage(LeaseDocImage leaseDocImage) {
        mLeaseDocImage = leaseDocImage;
    }

    void setScrollOffset(int pdfOffset) {
        // Called before the view exists or without the scroll view, the request is dropped rather
        // than kept for later.
        if ((getView() == null) || (getView().findViewById(R.id.scrollview_list_item_lease) == null)) {
            return;
        }

        // The offset is a PDF y coordinate, whose origin is at the bottom left, flipped like the
        // tokens' top margin. With a 2.0 scale, 692 scrolls (792 - 692) * 2 = 200 px.
        double fImageScale = getActivity().findViewById(R.id.section_fragment_workflow_root_left).getWidth() / PDF_WIDTH;
        ScrollView scrollview = (ScrollView) getView().findViewById(R.id.scrollview_list_item_lease);
        scrollview.scrollTo(0, (int) ((PDF_HEIGHT - pdfOffset) * fImageScale));
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's own layout_ attributes are not applied
        // here.
        return inflater.inflate(R.layout.list_item_lease, null);
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View leftPane = getActivity().findViewById(R.id.section_fragment_workflow_root_left);
        ImageView imgViewLease = (ImageView) getView().findViewById(R.id.img_list_item_lease);
        // Bounds adjustment with FIT_CENTER lets the image height follow the pane width, matching
        // the width-based scale used to place the tokens.
        imgViewLease.setAdjustViewBounds(true);
        imgViewLease.setScaleType(ScaleType.FIT_CENTER);
        // The page bitmap is decoded to fit the left pane's current width and height.
        imgViewLease.setImageBitmap(Common.decodeBitmap(getActivity(), mLeaseDocImage.getImageData(),
                                                        leftPane.getWidth(), leftPane.getHeight()));
        // Tokens are drawn only after the page image is set, since the overlay is rebuilt around
        // that image view.
        updateLeaseDocTokens();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both bitmaps are recycled and cleared when the view goes away. They are decoded again when
        // the page is rebuilt with signed tokens or on the next sign click.
        if (null != mSignature) {
            mSignature.recycle();
        }
        mSignature = null;
        if (null != mInitials) {
            mInitials.recycle();
        }
        mInitials = null;
        // Asks the runtime for a collection after the bitmaps are released.
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false; this page takes no action on the back key.
        return false;
    }

    void updateLeaseDocTokens() {
        if (getView() == null) {
            return;
        }

        RelativeLayout root = (RelativeLayout) getView().findViewById(R.id.root_list_item_lease);
        ImageView imageView = (ImageView) getView().findViewById(R.id.img_list_item_lease);
        // Clearing the layout and adding back only the page image drops the overlays of any
        // earlier call, so repeated calls never stack duplicate tokens.
        root.removeAllViews();
        root.addView(imageView);

        // Example: a left pane 1224 px wide gives a scale of 1224 / 612 = 2.0.
        double fImageScale = getActivity().findViewById(R.id.section_fragment_workflow_root_left).getWidth() / PDF_WIDTH;
        for (final LeaseDocToken token : mRootFragment.getLeaseDocSignatureTokenList()) {
            if (token.getPageNumber() != mLeaseDocImage.getPageNumber()) {
                continue;
            }

            // Each token gets a horizontal container with three children: an image for signature
            // or initials, a text for the date, and the button; each branch below shows one of
            // them.
            final LinearLayout tokenContainer = new LinearLayout(getActivity());
            tokenContainer.setOrientation(LinearLayout.HORIZONTAL);
            tokenContainer.setGravity(Gravity.LEFT | Gravity.BOTTOM);

            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                      ViewGroup.LayoutParams.MATCH_PARENT);
            containerParams.gravity = Gravity.BOTTOM;

            final ImageView signUse = new ImageView(getActivity());
            signUse.setVisibility(View.GONE);
            tokenContainer.addView(signUse);
            signUse.setLayoutParams(containerParams);
            signUse.setScaleType(ScaleType.CENTER_INSIDE);

            final TextView dateUse = new TextView(getActivity());
            dateUse.setVisibility(View.GONE);
            tokenContainer.addView(dateUse);
            dateUse.setLayoutParams(containerParams);

            final TextView btn = new TextView(getActivity());
            btn.setTextSize(14);
            btn.setTextColor(Color.WHITE);
            btn.setGravity(Gravity.CENTER);
            btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue));
            tokenContainer.addView(btn);
            btn.setLayoutParams(containerParams);

            // Token types not listed keep a blank button.
            switch (token.getTokenType()) {
                case INITIALS:
                    btn.setText("Initials");
                    break;
                case SIGNATURE:
                    btn.setText("Signature");
                    break;
                case SIGN_DATE:
                    btn.setText("Date");
                    break;
                default:
                    break;
            }

            // token coordinates are in PDF space with the origin at the bottom left
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (token.getWidth() * fImageScale),
                                                                                 (int) (token.getHeight() * fImageScale));
            params.leftMargin = (int) (token.getLeft() * fImageScale);
            // Example with scale 2.0: left 72, top 100, width 150, height 30 give a left margin of
            // 144 px, a top margin of (792 - 100 - 30) * 2 = 1324 px and a 300 by 60 px box.
            params.topMargin = (int) ((PDF_HEIGHT - token.getTop() - token.getHeight()) * fImageScale);
            tokenContainer.setLayoutParams(params);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stored data is read at click time, so a signature captured after the page
                    // was built is picked up here.
                    final String initialsBitmap = mRootFragment.getInitialsData();
                    final String signatureBitmap = mRootFragment.getSignatureData();

                    // Both signature and initials must be present before any token can be signed;
                    // otherwise the parent shows the popup to capture them and the button stays.
                    if ((initialsBitmap.length() > 0) && (signatureBitmap.length() > 0)) {
                        v.setVisibility(View.GONE);

                        // Both bitmaps are decoded on every successful click, replacing the fields
                        // with the latest stored data.
                        decodeSignatures(signatureBitmap, initialsBitmap);

                        switch (token.getTokenType()) {
                            case INITIALS:
                                dateUse.setVisibility(View.GONE);
                                signUse.setVisibility(View.VISIBLE);
                                signUse.setImageBitmap(mInitials);
                                break;
                            case SIGNATURE:
                                dateUse.setVisibility(View.GONE);
                                signUse.setVisibility(View.VISIBLE);
                                signUse.setImageBitmap(mSignature);
                                break;
                            case SIGN_DATE:
                                dateUse.setVisibility(View.VISIBLE);
                                signUse.setVisibility(View.GONE);
                                // The date shown is the current time at the click, formatted by
                                // Formatter.
                                dateUse.setText(Formatter.fromCalendarToString(Calendar.getInstance()));
                                break;
                            default:
                                break;
                        }

                        // The root fragment is told first, then the parent.
                        mRootFragment.onLeaseTokenSigned(token);
                        mParentFragment.onLeaseTokenSigned(token);
                    } else {
                        mParentFragment.showSignaturePopup();
                    }
                }
            });

            // Tokens already signed show their content at once when the page is rebuilt, decoding
            // the stored signature and initials when this page view has not done so yet.
            if (token.isSigned()) {
                btn.setVisibility(View.GONE);
                // Decoding happens only when either bitmap is missing, so the loop decodes at most
                // once for all signed tokens on this page.
                if (mSignature == null || mInitials == null) {
                    decodeSignatures(mRootFragment.getSignatureData(), mRootFragment.getInitialsData());
                }
                switch (token.getTokenType()) {
                    case INITIALS:
                        dateUse.setVisibility(View.GONE);
                        signUse.setVisibility(View.VISIBLE);
                        signUse.setImageBitmap(mInitials);
                        break;
                    case SIGNATURE:
                        dateUse.setVisibility(View.GONE);
                        signUse.setVisibility(View.VISIBLE);
                        signUse.setImageBitmap(mSignature);
                        break;
                    case SIGN_DATE:
                        dateUse.setVisibility(View.VISIBLE);
                        signUse.setVisibility(View.GONE);
                        // A signed date token shows the current time at rebuild, not a stored
                        // signing time.
                        dateUse.setText(Formatter.fromCalendarToString(Calendar.getInstance()));
                        break;
                    default:
                        break;
                }
            } else {
                btn.setVisibility(View.VISIBLE);
            }

            // Each container is added after the image, so it draws above the page.
            root.addView(tokenContainer);
        }
    }

    /**
     * Decodes the signature and initials to fit about 180x70 dp and 65x50 dp.
     */
    private void decodeSignatures(String signatureBitmap, String initialsBitmap) {
        // The target sizes go from dp to pixels, so the decoded size follows screen density; both
        // fields are overwritten.
        mSignature = Common.decodeBitmap(getActivity(), signatureBitmap,
                                         Formatter.fromDipToPixel(getActivity(), 180),
                                         Formatter.fromDipToPixel(getActivity(), 70));
        mInitials = Common.decodeBitmap(getActivity(), initialsBitmap,
                                        Formatter.fromDipToPixel(getActivity(), 65),
                                        Formatter.fromDipToPixel(getActivity(), 50));
    }
}
