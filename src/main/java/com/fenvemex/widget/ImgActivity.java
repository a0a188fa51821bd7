/*
 * Shows one image, taken from the "IMG_URL" extra, in a zoomable view that closes on a single tap.
 * onCreate records the screen size and starts a Fresco load into the view. When the final image
 * arrives, a controller listener sizes the view to the screen width at the image's aspect ratio.
 * It then works out a starting zoom, keeps it in a field and applies it a moment later from a
 * posted Runnable. finish is overridden so the viewer leaves with a fade.
 */
package com.fenvemex.widget;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fenvemex.R;
import com.fenvemex.utils.DensityUtil;

import me.relex.photodraweeview.OnViewTapListener;
import me.relex.photodraweeview.PhotoDraweeView;

public class ImgActivity extends Activity {

    private PhotoDraweeView mImageView;
    private String url;
    private int type = 0;
    private MDialog waitDialog;
    /**
     * Screen size in pixels, read once in onCreate and used as the box the image is fitted into.
     */
    private int height, width;
    /**
     * Written by the image listener and read by the delayed Runnable; it stays 0 until an image
     * has loaded.
     */
    private float scale = 0f;   //图片查看默认的缩放比

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic);
        width = DensityUtil.getWidthPixels(this);
        height = DensityUtil.getHeightPixels(this);
        mImageView = (PhotoDraweeView) findViewById(R.id.pic);
        // Lets the user zoom in up to ten times.
        mImageView.setMaximumScale(10f);
        mImageView.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // A tap anywhere on the image closes the viewer.
                finish();
            }
        });
        url = getIntent().getStringExtra("IMG_URL");
        // With a missing or empty URL no request is built and the view stays blank.
        if (!TextUtils.isEmpty(url)) {
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
            // Handing over the current controller lets the builder reuse it instead of starting
            // from scratch.
            builder.setOldController(mImageView.getController());
            builder.setImageRequest(request);
            builder.setControllerListener(new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                    super.onFinalImageSet(id, imageInfo, anim);
                    // Without image info there are no dimensions to compute from, so the view
                    // keeps its defaults.
                    if (imageInfo == null || mImageView == null) {
                        return;
                    }
                    //scale的默认值是屏幕和图片对应边缩放的比值
                    scale = width/(float)imageInfo.getWidth();
                    //当长图实际高度小于屏幕高度的时候scale需要修正为1，保证图片居中
                    if(scale*imageInfo.getHeight() <= height){
                        scale = 1f;
                    }else{
                        //当长图高度大于屏幕的时候需要将length修正为屏幕高度对应的高度
                        float length =  ((float)imageInfo.getWidth()/imageInfo.getHeight())*height;
                        // Example on a 1080x1920 screen: a 540x2000 image gives 1080/540 = 2, and
                        // 2*2000 = 4000 > 1920, so length = 540/2000*1920 = 518.4 and scale =
                        // 1080/518.4 ≈ 2.08, while a 540x800 image (2*800 = 1600) stays at 1.
                        scale = width/length;
                    }
                    //设置显示的宽和高
                    mImageView.update(width,
                            (int) (((float) imageInfo.getHeight() / imageInfo.getWidth()) * width));
                    // The zoom is applied about 10 ms after update, on this thread's looper,
                    // anchored at the top-left corner and without animation.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mImageView.setScale(scale,0,0,false);
                        }
                    }, 10);
                }
            });
            mImageView.setController(builder.build());
        }

    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation is given for the screen underneath; only the fade-out resource plays.
        overridePendingTransition(0, R.anim.out_alpha);
    }
}
