/*
 * Shows full-screen, swipeable pages for the image paths passed in the "images" extra, starting at
 * the "current_index" extra, or at 0 when that extra is absent. The PagerAdapter builds one
 * ImageView per page on demand, decoded from its file, and removes the view when the pager
 * destroys that page. Only the pages the ViewPager keeps around therefore hold bitmaps.
 */
package com.obmeren.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.camscanner.documents.R;
import com.scanlibrary.media.BitmapUtils;

import java.util.ArrayList;

/**
 * Pages through the images passed as "images", starting at "current_index".
 */
public class ViewImagesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_images_screen);
        // The "images" extra must be present, because getCount reads its size.
        final ArrayList<String> images = getIntent().getStringArrayListExtra("images");

        ViewPager pager = findViewById(R.id.imagesPager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page key that instantiateItem returns is the ImageView itself, so an
                // identity comparison matches a view to its page.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Large scans are decoded at a reduced size, at most about 2048 pixels a side.
                ImageView image = new ImageView(ViewImagesActivity.this);
                image.setImageBitmap(BitmapUtils.decodeFile(images.get(position), 2048));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Set after setAdapter, so the index refers to a page the pager already knows about.
        pager.setCurrentItem(getIntent().getIntExtra("current_index", 0));
    }
}
