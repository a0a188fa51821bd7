// Stand-in for me.iwf.photopicker.widget.MultiPickResultView of the PhotoPicker library, which no
// registry here serves: a grid of picked or shown pictures. Picking goes through the system's
// image picker instead of the library's own picker screen.
package me.iwf.photopicker.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * init(activity, 1, photos): pick mode, the pictures and an add cell that starts the image picker
 * on the activity for {@link #REQUEST_CODE}; the activity hands the result to
 * {@link #onActivityResult}. init(activity, 2, photos): the pictures only. A tap on a picture asks
 * the system to view it.
 */
public class MultiPickResultView extends RecyclerView {

    public static final int ACTION_SELECT = 1;
    public static final int ACTION_ONLY_SHOW = 2;
    public static final int REQUEST_CODE = 2331;
    /** The picker's result: a string list of file paths. */
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";

    private static final int TYPE_ADD = 0, TYPE_PHOTO = 1;
    private Activity activity;
    private int action = ACTION_ONLY_SHOW;
    private final ArrayList<String> photos = new ArrayList<>();

    public MultiPickResultView(Context context) {
        this(context, null);
    }

    public MultiPickResultView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiPickResultView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new GridLayoutManager(context, 4));
        setAdapter(new PhotoAdapter());
    }

    public void init(Activity activity, int action, ArrayList<String> photos) {
        this.activity = activity;
        this.action = action;
        this.photos.clear();
        if (photos != null) {
            this.photos.addAll(photos);
        }
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Adds the picked pictures: the "SELECTED_PHOTOS" path list, and the file or media URIs of the
     * system picker (data and clip data). Paths already shown are not added twice.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        ArrayList<String> picked = data.getStringArrayListExtra(KEY_SELECTED_PHOTOS);
        if (picked != null) {
            for (String p : picked) {
                add(p);
            }
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                add(toPath(clip.getItemAt(i).getUri()));
            }
        } else if (data.getData() != null) {
            add(toPath(data.getData()));
        }
        getAdapter().notifyDataSetChanged();
    }

    public ArrayList<String> getPhotos() {
        return photos;
    }

    /**
     * Shows these pictures (paths or URLs) in place of the current ones.
     */
    public void showPics(List<String> urls) {
        photos.clear();
        if (urls != null) {
            photos.addAll(urls);
        }
        getAdapter().notifyDataSetChanged();
    }

    private void add(String path) {
        if (path != null && path.length() > 0 && !photos.contains(path)) {
            photos.add(path);
        }
    }

    private String toPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor c = null;
            try {
                c = getContext().getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (c != null && c.moveToFirst() && c.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
                    return c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return null;
    }

    private static Uri toUri(String path) {
        return path.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? Uri.parse(path) : Uri.fromFile(new File(path));
    }

    private void pick() {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_CODE);
        }
    }

    /**
     * A tap on a picture is handed to the system's image viewer in this stub, unlike the library,
     * which opens its own preview screen.
     */
    private void view(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(toUri(path), "image/*");
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return photos.size() + (action == ACTION_SELECT ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            return position < photos.size() ? TYPE_PHOTO : TYPE_ADD;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cell;
            if (viewType == TYPE_ADD) {
                TextView add = new TextView(parent.getContext());
                add.setText("+");
                add.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                add.setTextColor(Color.GRAY);
                add.setGravity(Gravity.CENTER);
                add.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
                add.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pick();
                    }
                });
                cell = add;
            } else {
                cell = new SimpleDraweeView(parent.getContext());
            }
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(dp(72), dp(72));
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            cell.setLayoutParams(lp);
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == TYPE_PHOTO) {
                final String path = photos.get(position);
                SimpleDraweeView img = (SimpleDraweeView) holder.itemView;
                img.setImageURI(toUri(path));
                img.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        view(path);
                    }
                });
            }
        }
    }
}
