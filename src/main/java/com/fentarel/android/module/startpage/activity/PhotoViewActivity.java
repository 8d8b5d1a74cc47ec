/*
 * Full-screen, swipeable viewer for a list of image sources passed in the launching intent, opened
 * at a given index. initViews reads the list and the position, builds a PhotoPagerAdapter over the
 * list, jumps to that position without animation and writes the page counter. The page-change
 * listener added in bindListeners keeps currentPosition and the counter in step as the user
 * swipes. Each page is a zoomable PhotoView filled by Glide.
 */
package com.fentarel.android.module.startpage.activity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.luck.picture.lib.photoview.PhotoView;
import com.luck.picture.lib.widget.PreviewViewPager;
import com.fentarel.android.ob.R;

import java.util.ArrayList;

public class PhotoViewActivity extends com.fentarel.android.ob.base.BaseActivity {
    private PreviewViewPager viewPager;
    private TextView pageCountText;

    /**
     * Strings from the "my feed pic" extra, each passed to Glide as a load source; the adapter
     * shares this list, so its size is the page count.
     */
    private ArrayList<String> photoList;
    /**
     * Starts from the "my feed pic position" extra, -1 if absent, then follows the selected page.
     */
    private int currentPosition;

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_photo_view);
    }

    @Override
    protected void initViews() {
        viewPager = (PreviewViewPager) findView(R.id.vp_photo_Big);
        pageCountText = (TextView) findView(R.id.tv_pic_num);

        if(getIntent()!=null) {
            photoList = (ArrayList<String>) getIntent().getSerializableExtra("my feed pic");
            currentPosition = getIntent().getIntExtra("my feed pic position", -1);

            PhotoPagerAdapter adapter = new PhotoPagerAdapter(photoList);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(currentPosition,false);
            // The counter shows a 1-based index over the total: position 2 in a 5-item list passes
            // 3 and 5 to the pic_select_total format.
            pageCountText.setText(String.format(
                    getResources().getString(R.string.pic_select_total),
                    currentPosition+1,
                    photoList.size()));
            }
    }

    @Override
    protected void bindListeners() {
        findView(R.id.iv_photo_view_back).setOnClickListener( v -> onBackClicked(v));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Same formatting as in initViews, so the counter matches the page after every
                // swipe.
                currentPosition = position;
                pageCountText.setText(String.format(
                        getResources().getString(R.string.pic_select_total),
                        currentPosition+1,
                        photoList.size()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void onBackClicked(View view){
        finish();
    }

    @Override
    protected void setupToolbar() {

    }

    @Override
    protected void initData() {

    }

    private class PhotoPagerAdapter extends PagerAdapter {
        private ArrayList<String> photos;

        private PhotoPagerAdapter( ArrayList<String> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // instantiateItem returns the PhotoView itself as the page key, so an identity check
            // is enough.
            return view == o;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A new PhotoView is made for every instantiation; the pager calls destroyItem to
            // remove it once the page leaves the range it keeps.
            PhotoView photoView = new PhotoView(container.getContext());
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.icon_feed_pic_full_default) // 占位符
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false);

            // Glide is bound to the activity, so its requests follow the activity lifecycle; the
            // placeholder shows until the image arrives.
            Glide.with(PhotoViewActivity.this).load(photos.get(position)).apply(requestOptions).into(photoView);
            container.addView(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        /*
         * 始终返回 POSITION_NONE，刷新时重建所有页面
         */
        @Override
        public int getItemPosition(@Nullable Object object) {
            return POSITION_NONE;
        }
    }
}
