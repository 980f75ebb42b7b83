package cn.beltevo.slamtexture.waaaaahhh.event;

/**
 * One step of the face tool: which feature (mode) was set to which level.
 */
public class FaceLiteLevel {

    public enum MODE {
        INVALID, NOSE_BRIDGE, NOSE_BOTTOM, NOSE_POSITION, NOSE_SIZE, NOSE_TIP,
        FACE_SMILE, FACE_JAW, FACE_WIDTH, EYE_SIZE, EYE_HEIGHT, EYE_SPREAD, EYE_TILT,
        MOUTH_SIZE, MOUTH_WIDTH, MOUTH_HEIGHT
    }

    private final MODE mode;
    private final float level;

    public FaceLiteLevel(MODE mode, float level) {
        this.mode = mode;
        this.level = level;
    }

    public MODE getMode() {
        return mode;
    }

    public float getLevel() {
        return level;
    }
}
