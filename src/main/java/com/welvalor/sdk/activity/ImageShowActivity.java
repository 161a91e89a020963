/*
 * Shows a list of image URLs in a full-screen pager, one URL per page, with a 1-based page
 * counter. start() checks the list and packs it into the Intent together with a start index.
 * onCreate reads both in initData before initViews builds the pager, so the adapter and the
 * indicator can see the list. Tapping any page closes the activity.
 */
package com.welvalor.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvalor.sdk.R;
import com.welvalor.sdk.c.BaseActivity;
import com.welvalor.sdk.widget.NetworkImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageShowActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private List<String> imageUrls;
    private ViewPager viewPager;
    private TextView indicator;
    private int position;

    private void initViews(Bundle savedInstanceState) {
        viewPager = findViewById(R.id.feedback_image_view_view_pager);
        indicator = findViewById(R.id.feedback_image_view_indicator);
        // Sets the counter before the pager has an adapter, so it shows 1 and the number of URLs.
        updateIndicator(0);
        viewPager.setOnPageChangeListener(this);
        ImageAdapter adapter = new ImageAdapter(this, this);

        viewPager.setAdapter(adapter);

        // The start index from the Intent is used only when it lies inside the list; otherwise the
        // pager stays on page 0. setCurrentItem notifies the listener registered above, which
        // moves the counter to the chosen page.
        if (position >= 0 && imageUrls != null && position < imageUrls.size()) {
            viewPager.setCurrentItem(position);
        }
    }

    private void setFullScreen() {
        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            ArrayList<String> urls = intent.getStringArrayListExtra("extra_image_urls");
            setImageUrls(urls);
            int pos = intent.getIntExtra("extra_show_position", 0);
            setPosition(pos);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_image_view_layout);
        setFullScreen();
        // initData must run before initViews, because the adapter's page count and the bounds
        // check on the start index both read imageUrls.
        initData();
        initViews(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
    }

    /**
     * Null or empty lists are ignored and the previous value is kept, which may still be null.
     * getCount and updateIndicator treat null as zero images.
     */
    public void setImageUrls(List<String> imageUrls) {
        if (imageUrls != null && imageUrls.size() > 0) {
            this.imageUrls = imageUrls;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        updateIndicator(i);
    }

    /**
     * Converts the 0-based page index to 1-based before formatting, so index 2 of 5 images passes
     * 3 and 5 to the count string. It does nothing while the indicator view has not been looked
     * up.
     */
    private void updateIndicator(int position) {
        if (indicator != null) {
            int count = imageUrls == null ? 0 : imageUrls.size();
            position++;
            String text = getString(R.string.feedback_image_view_count_text);
            indicator.setText(String.format(Locale.getDefault(), text, position, count));
        }
    }

    private void setPosition(int position) {
        this.position = position;
    }

    /**
     * Starts nothing for a null or empty list. showPosition is not checked here; initViews ignores
     * a value outside the list.
     */
    public static void start(Context context, ArrayList<String> imageUrls, int showPosition) {
        if (imageUrls != null && imageUrls.size() > 0) {
            Intent intent = new Intent(context, ImageShowActivity.class);
            intent.putStringArrayListExtra("extra_image_urls", imageUrls);
            intent.putExtra("extra_show_position", showPosition);
            context.startActivity(intent);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    private class ImageAdapter extends PagerAdapter {

        private Context context;
        /**
         * Read through a weak reference, so the click handler does nothing once the activity has
         * been collected.
         */
        private WeakReference<ImageShowActivity> activityRef;

        ImageAdapter(Context context, ImageShowActivity activity) {
            this.context = context;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Reads the outer activity's list, so the pager shows zero pages when no URLs were
            // set.
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View layout = LayoutInflater.from(context).inflate(R.layout.feedback_image_view_page_item, container, false);
            NetworkImageView imageView = layout.findViewById(R.id.feedback_image_view_page_image_view);
            // Each page gets its own image view, and its loading bar and failure view are handed
            // in as placeholders before the URL is set.
            imageView.setPlaceholderViews(layout.findViewById(R.id.feedback_image_view_page_loading_bar)
                    , layout.findViewById(R.id.feedback_image_view_page_failed_view));
            if (imageUrls != null) {
                imageView.setImageUrl(imageUrls.get(position));
            }
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (activityRef != null) {
                        ImageShowActivity activity = activityRef.get();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                }
            });
            container.addView(layout);
            // The inflated layout itself is the page key; isViewFromObject compares against it and
            // destroyItem removes it.
            return layout;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view.equals(object);
        }
    }

}
