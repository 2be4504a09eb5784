/*
 * Static helpers shared by the kiosk screens: a background image download, showing and hiding the
 * soft keyboard, age from a birth date, Bitmap to Base64 and back, and Java serialization to a
 * letter-only string. decodeBitmap first caps the requested size to the screen, then reads only
 * the image bounds, then asks calculateInSampleSize for a subsampling factor before the real
 * decode. serialize and deserialize go through the private encode and decode pair, which must stay
 * exact inverses of each other.
 */
package com.evremex.leasingkiosk.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evremex.leasingkiosk.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Calendar;

public class Common {

    public static final boolean DEBUG_WEB_SERVICE_REQUEST = true;
    public static final boolean DEBUG_WEB_SERVICE_RESULTS = true;
    public static final boolean DEBUG_ZOOMABLE_PHOTO_VIEW = false;

    /**
     * Follows the AsyncTask lifecycle. onPreExecute shows the spinner on the UI thread.
     * doInBackground downloads and decodes the image on a worker thread into mImageFromUrl.
     * onPostExecute, back on the UI thread, shows either that bitmap or the placeholder and hides
     * the spinner.
     */
    public static class FetchImageFromUrlTask extends AsyncTask<Void, Void, Void> {

        private final ImageView mImageView;
        private final ProgressBar mProgressBar;
        private final String mUrl;
        private Bitmap mImageFromUrl = null;

        public FetchImageFromUrlTask(Context context, String imageUrl, ImageView imageView, ProgressBar progressBar) {
            mImageView = imageView;
            mProgressBar = progressBar;
            mUrl = Formatter.validateUrl(imageUrl);
            if (mUrl.length() == 0) {
                mImageView.setImageResource(R.drawable.ic_unit_photo_placeholder);
                // An empty URL shows the placeholder at once and cancels the task, so AsyncTask
                // delivers onCancelled instead of onPostExecute.
                this.cancel(false);
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(ProgressBar.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                InputStream in = new URL(mUrl).openStream();
                mImageFromUrl = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Error e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                if (mImageView != null) {
                    if (mImageFromUrl != null) {
                        mImageView.setImageBitmap(mImageFromUrl);
                    } else {
                        mImageView.setImageResource(R.drawable.ic_unit_photo_placeholder);
                    }
                }
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(ProgressBar.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when the view, its context or its window token is missing; a null token means
     * the view is not attached to a window.
     */
    public static void hideSoftKeyboard(View v) {
        if (v == null) {
        } else if (v.getContext() == null) {
        } else if (v.getWindowToken() == null) {
        } else {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    public static void showSoftKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(v, 0);
            }
        }
    }

    /**
     * Subtracts the birth year from the current year, then takes one off if this year's birthday
     * is still ahead. Example: the years differ by 30, the months are equal, and the birth day is
     * the 20th while today is the 15th, so the result is 29. A future birth date is clamped to 0.
     */
    public static int getAgeFromDateOfBirth(Calendar dob) {
        Calendar today = Calendar.getInstance();
        int age = 0;

        age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) age--;
        else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }

        if (age < 0) age = 0;

        return age;
    }

    public static String encodeBitmap(Bitmap bmap) {
        String imgStr = "";
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 is ignored. Base64.DEFAULT inserts line
            // breaks, and any failure returns an empty string.
            bmap.compress(Bitmap.CompressFormat.PNG, 100, bao);
            imgStr = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imgStr;
    }

    /**
     * The desired size is capped to the display width, and to the display height minus a fixed 104
     * pixels in portrait or 56 in landscape. It is then limited to the image's own size. Returns
     * null if both decode attempts fail or any other exception occurs.
     */
    public static Bitmap decodeBitmap(Activity activity, String imgStr, int desireWidth, int desireHeight) {
        Bitmap bmap = null;

        Display display = activity.getWindowManager().getDefaultDisplay();
        int maxWidth = display.getWidth();
        int maxHeight;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            maxHeight = display.getHeight() - 104;
        } else {
            maxHeight = display.getHeight() - 56;
        }
        if (desireWidth > maxWidth) desireWidth = maxWidth;
        if (desireHeight > maxHeight) desireHeight = maxHeight;

        try {
            byte[] imgBytes = Base64.decode(imgStr, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This bounds-only pass fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, options);
            int outWidth = Math.min(options.outWidth, desireWidth);
            int outHeight = Math.min(options.outHeight, desireHeight);
            options.inSampleSize = calculateInSampleSize(options, outWidth, outHeight);
            options.inJustDecodeBounds = false;
            bmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            bmap = null;
            // Retry with half the target size to reduce memory use
            try {
                // Halving the target about doubles the sample size, so this second decode needs
                // roughly a quarter of the pixel memory.
                byte[] imgBytes = Base64.decode(imgStr, Base64.DEFAULT);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, options);
                int outWidth = Math.min(options.outWidth, desireWidth);
                int outHeight = Math.min(options.outHeight, desireHeight);
                options.inSampleSize = calculateInSampleSize(options, outWidth / 2, outHeight / 2);
                options.inJustDecodeBounds = false;
                bmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, options);
            } catch (Exception e2) {
                e2.printStackTrace();
            } catch (Error e3) {
                e3.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmap;
    }

    /**
     * Takes the smaller of the rounded height and width ratios, so neither side shrinks more than
     * the less oversized side needs. Example: a 4000x3000 image with a 1000x1000 request gives
     * ratios 3 and 4 and returns 3, which BitmapFactory rounds down to a power of two, 2. An image
     * already within the request gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round(height / (float)reqHeight);
            int widthRatio= Math.round(width / (float)reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Returns an empty string if writing fails, for example with NotSerializableException from a
     * field that cannot be serialized.
     */
    public static String serialize(Serializable obj) {
        String encodedStr = "";
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
            objOut.writeObject(obj);
            objOut.close();
            encodedStr = encode(byteOut.toByteArray());
        } catch (IOException e) {
        }
        return encodedStr;
    }

    /**
     * An empty string gives null without decoding, and so does any read or class-lookup failure.
     * The input must be letter pairs produced by serialize.
     */
    public static Object deserialize(String string) {
        Object obj = null;
        try {
            if (string.length() > 0) {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(decode(string));
                ObjectInputStream objIn = new ObjectInputStream(byteIn);
                obj = objIn.readObject();
                byteIn.close();
            }
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return obj;
    }

    // Each byte becomes two letters 'a'..'p', high nibble first
    private static String encode(byte[] stringByte) {
        StringBuffer temp = new StringBuffer();
        for (byte current : stringByte) {
            // The mask drops the sign bits that >> copies in from a negative byte, so every nibble
            // maps into 'a'..'p'. Example: 0x3C gives 'd' then 'm', and -1 gives "pp".
            temp.append((char)((current >> 4 & 0xF) + 97));
            temp.append((char)((current & 0xF) + 97));
        }
        return temp.toString();
    }

    private static byte[] decode(String stringToDecode) {
        // The first letter minus 'a' goes into the high nibble and the second is added as the low
        // nibble, so "pp" gives (byte)0xF0 + 15 = -1.
        byte[] stringByte = new byte[stringToDecode.length()/2];
        for (int i = 0; i < stringToDecode.length(); i+=2) {
            stringByte[i/2] = (byte) ((stringToDecode.charAt(i) - 97) << 4);
            stringByte[i/2] += (byte) ((stringToDecode.charAt(i+1) - 97));
        }
        return stringByte;
    }
}
