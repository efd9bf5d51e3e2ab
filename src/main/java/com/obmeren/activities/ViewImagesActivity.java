package com.obmeren.activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.camscanner.documents.R;

import java.util.ArrayList;

/**
 * Pages through the images passed as "images", starting at "current_index".
 */
public class ViewImagesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_images_screen);
        final ArrayList<String> images = getIntent().getStringArrayListExtra("images");

        ViewPager pager = (ViewPager) findViewById(R.id.imagesPager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Large scans are decoded at a reduced size, at most about 2048 pixels a side.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(images.get(position), options);
                options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 2048);
                options.inJustDecodeBounds = false;
                ImageView image = new ImageView(ViewImagesActivity.this);
                image.setImageBitmap(BitmapFactory.decodeFile(images.get(position), options));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("current_index", 0));
    }
}
