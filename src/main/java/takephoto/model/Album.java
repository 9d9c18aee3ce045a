/*
 * Holds an album's name, cover picture path and picture count in public fields.
 */
package takephoto.model;

/**
 * 相册：名称、封面图片路径、图片张数
 */
public class Album {
    public String name;
    public String cover;
    public int size;

    public Album(String name, String cover, int size) {
        this.name = name;
        this.cover = cover;
        this.size = size;
    }
}
