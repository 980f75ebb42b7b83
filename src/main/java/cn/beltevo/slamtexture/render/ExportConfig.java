package cn.beltevo.slamtexture.render;

/**
 * What the export (ImageSaver) still does to the engine's saved picture: a crop of the width/height
 * ratio getFormat() (<= 0: none) over the four texture points stored under MyGl.exportKey
 * (0..1, y down, in the order top-left, top-right, bottom-left, bottom-right).
 */
public class ExportConfig {
    private final float format;
    private final float[] points;

    public ExportConfig(float format, float[] points) {
        this.format = format;
        this.points = points;
    }

    public float getFormat() {
        return format;
    }

    /**
     * The crop's points (a copy) under MyGl.exportKey; null under any other key.
     */
    public float[] getOption(String key) {
        return MyGl.exportKey.equals(key) ? points.clone() : null;
    }
}
