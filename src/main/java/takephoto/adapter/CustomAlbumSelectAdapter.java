/*
 * Binds album entries to grid cells of an album picker: getView inflates a cell or reuses a
 * recycled one, caches its three child views in a ViewHolder stored as the view's tag, writes the
 * album's size and name, then loads its cover. A cover is loaded through Glide from a local file
 * when its path is non-empty and exists; otherwise the launcher icon is set directly.
 */
package takephoto.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvilor.flutter_ahj_app.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;

import takephoto.model.Album;

public class CustomAlbumSelectAdapter extends CustomGenericAdapter<Album> {
    
    // "全部图片"的标识名称
    private static final String ALL_PHOTOS_NAME = "全部图片";

    public CustomAlbumSelectAdapter(Context context, ArrayList<Album> albums) {
        super(context, albums);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means there is no cell to recycle, so the holder is built once here and kept
        // on the view's tag.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.grid_view_item_album_select, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = view.findViewById(R.id.image_view_album_image);
            viewHolder.textView = view.findViewById(R.id.text_view_album_name);
            viewHolder.tv_pic_size = view.findViewById(R.id.tv_pic_size);
            view.setTag(viewHolder);
        } else {
            // Recycled cells already carry their holder, so findViewById is not repeated while
            // scrolling.
            viewHolder = (ViewHolder) view.getTag();
        }
        // Concatenating with an empty string turns size into text, e.g. 12 becomes "12".
        viewHolder.tv_pic_size.setText("" + arrayList.get(position).size);
        viewHolder.textView.setText(arrayList.get(position).name);
        Album album = arrayList.get(position);
        
        // 加载相册封面图片
        loadAlbumCover(viewHolder.imageView, album);
        return view;
    }
    
    /**
     * 加载相册封面图片
     * @param imageView 图片视图
     * @param album 相册信息
     */
    private void loadAlbumCover(ImageView imageView, Album album) {
        // Both branches run the same path check and the same Glide options, so the name only
        // decides which branch runs.
        if (ALL_PHOTOS_NAME.equals(album.name)) {
            // 全部图片
            if (isValidCoverPath(album.cover)) {
                // The launcher icon shows while loading and if the load fails; centerCrop fills
                // the cell and crops the overflow.
                Glide.with(context)
                        .load(new File(album.cover))
                        .placeholder(com.github.canardoux.R.mipmap.ic_launcher)
                        .error(com.github.canardoux.R.mipmap.ic_launcher)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .into(imageView);
            } else {
                // 封面无效，显示默认图标
                imageView.setImageResource(com.github.canardoux.R.mipmap.ic_launcher);
            }
        } else {
            // 普通相册
            if (isValidCoverPath(album.cover)) {
                Glide.with(context)
                        .load(new File(album.cover))
                        .placeholder(com.github.canardoux.R.mipmap.ic_launcher)
                        .error(com.github.canardoux.R.mipmap.ic_launcher)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .into(imageView);
            } else {
                // 封面无效，显示默认图标
                imageView.setImageResource(com.github.canardoux.R.mipmap.ic_launcher);
            }
        }
    }
    
    /**
     * 检查封面路径是否有效
     * @param coverPath 封面路径
     * @return 是否有效
     */
    private boolean isValidCoverPath(String coverPath) {
        // Null or empty paths are rejected before the file system is touched.
        if (coverPath == null || coverPath.isEmpty()) {
            return false;
        }
        File file = new File(coverPath);
        // Only existence is checked, so a path that exists but cannot be decoded ends on Glide's
        // error icon.
        return file.exists();
    }

    private static class ViewHolder {
        public ImageView imageView;
        public TextView textView;
        public TextView tv_pic_size;
    }
}
